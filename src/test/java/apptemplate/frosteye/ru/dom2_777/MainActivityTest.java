/*
 * Drives MainActivity under Robolectric through launch, the page buttons, the rating prompt,
 * interstitials, push registration, photos, music and the site page. Before each test a device id,
 * an installed gms package and a fresh PushServer are set up, with U.CLIENT proxied to it, and
 * tearDown stops that server. Tests advance the main looper by hand with idleFor, or poll with
 * await for work from other threads, then check the current fragment, dialogs and the
 * apptemplatesettings preferences. The nested Start class launches the app once and saves a
 * screenshot instead of asserting.
 */
package apptemplate.frosteye.ru.dom2_777;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import apptemplate.frosteye.ru.dom2_777.fragment.*;
import apptemplate.frosteye.ru.dom2_777.util.U;

import example.notify.PushServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DEVICE_ID = "9774d56d682e549c";
    /**
     * The order matters: the button test pairs this array index by index with its own list of page
     * classes.
     */
    private static final int[] BUTTONS = {R.id.b_like, R.id.b_info, R.id.b_photo, R.id.b_chat, R.id.b_music};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests read and seed this preferences file directly; the keys they use are void, gcm_key and
     * app_version.
     */
    private final SharedPreferences settings = app.getSharedPreferences("apptemplatesettings", Application.MODE_PRIVATE);
    private PushServer push;
    private ActivityController<MainActivity> launched;
    private MainActivity activity;

    /** A device id, Play services, and U.CLIENT pointed at a new push stand-in. */
    static PushServer phoneWithPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // The GooglePlayServicesUtil stub only checks that this package is installed, so
        // installing it makes Play services count as present.
        shadowOf(app.getPackageManager()).installPackage(gms);
        PushServer push = new PushServer();
        // Makes U.CLIENT send its requests through the local server as a proxy, so the app's push
        // calls reach the PushServer.
        U.CLIENT.setProxy("127.0.0.1", push.port());
        return push;
    }

    /** Runs the main looper until the condition holds, 5 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 100 rounds of a 50 ms sleep plus a looper idle, about 5 s in all, and returns
        // quietly on timeout, so await(() -> false) simply waits the full time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Delivers whatever other threads posted to the main looper during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        push = phoneWithPlayServices();
    }

    @After
    public void tearDown() {
        push.stop();
    }

    private void launch() {
        // setup takes the activity through create, start, postCreate, resume and visible; launched
        // is kept so a test can destroy it later.
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launched.get();
    }

    private Fragment page() {
        // Flushing pending transactions first makes the result the fragment a click just asked
        // for, not the one it replaces.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View open(int button) {
        activity.findViewById(button).performClick();
        // Returns the new page's root view, for example the GridView for photos or the ListView
        // for music.
        return page().getView();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by this much and runs the tasks that fall due;
        // idleFor(0) runs only what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Integer> activeButtons() {
        // A button counts as active when its background was created from button_bg_active; the ids
        // come back in BUTTONS order.
        return Arrays.stream(BUTTONS).filter(id -> shadowOf(activity.findViewById(id).getBackground())
                .getCreatedFromResId() == R.drawable.button_bg_active).boxed().toList();
    }

    @Test
    public void launchShowsTheSplashThenTheMainPageAndTheFirstInterstitial() {
        launch();
        View loading = activity.findViewById(R.id.loading);
        assertTrue(page() instanceof FragmentMain);
        // The text comes from the AdView stub's loadAd, so it shows that a banner was requested on
        // launch.
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText());
        // At 2.5 s the splash still covers the screen and the action bar is hidden.
        idleFor(2500);
        assertTrue(loading.isShown() && !activity.getSupportActionBar().isShowing());
        // By 3 s the splash is gone, and the action bar and first interstitial are up.
        idleFor(500);
        assertTrue(!loading.isShown() && activity.getSupportActionBar().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachButtonOpensItsPageAndIsTheOnlyActiveOneAndTheMenuBringsBackTheMainPage() {
        launch();
        Class<?>[] pages = {FragmentLike.class, FragmentInfo.class, FragmentPhoto.class, FragmentSite.class, FragmentMusic.class};
        // Only the like and info pages, the first two, have a text view that is checked.
        int[] texts = {R.string.like_text, R.string.info_text};
        for (int i = 0; i < BUTTONS.length; i++) {
            View view = open(BUTTONS[i]);
            assertSame(pages[i], page().getClass());
            // Exactly one button is active, the one just pressed.
            assertEquals(List.of(BUTTONS[i]), activeButtons());
            if (i < texts.length) {
                assertEquals(activity.getText(texts[i]), ((TextView) view.findViewById(R.id.text)).getText());
            }
        }
        // The action_main menu item brings back the main page, whose welcome text is checked, and
        // leaves no button active.
        shadowOf(activity).clickMenuItem(R.id.action_main);
        assertEquals(activity.getText(R.string.welcome), ((TextView) page().getView().findViewById(R.id.text)).getText());
        assertEquals(List.of(), activeButtons());
    }

    @Test
    public void theEleventhLaunchAsksForARating() {
        launch();
        // void counts launches: the first launch stores 1 and shows no rating dialog.
        assertEquals(1, settings.getInt("void", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Seeding 10 makes the next launch the eleventh, which asks for a rating and resets
            // the count to 1.
            settings.edit().putInt("void", 10).commit();
            launch();
            assertEquals(1, settings.getInt("void", 0));
            AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
            rate.getButton(button).performClick();
            // Runs the queued dismissal before isShowing is read; both answers must close the
            // dialog.
            idleFor(0);
            assertFalse(rate.isShowing());
        }
        // The first activity started during the two prompts opens this package's store page
        // through a market link.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingAnInterstitialRequestsTheNextFourMinutesLaterUntilTheAppIsLeft() {
        launch();
        // At 3 s the first interstitial is showing.
        idleFor(3000);
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        // Delivers the queued dismiss message so the close callback fires and schedules the next
        // request.
        idleFor(0);
        idleFor(239_000);
        // 239 s after closing no new dialog has appeared; the second one arrives within the
        // following second, at 240 s.
        assertSame(first, ShadowDialog.getLatestDialog());
        idleFor(1000);
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        second.dismiss();
        idleFor(0);
        // After the activity is destroyed, another four minutes bring no third dialog.
        launched.destroy();
        idleFor(240_000);
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void registersWithThePushServerAndKeepsTheKeyOnlyOnSuccessForThisVersionAndOnlyWithPlayServices() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null); // a request the stand-in can't take
        launch();
        // Waits the full 5 s, then expects a request but no saved key or version, since a failed
        // reply must store neither.
        await(() -> false);
        assertFalse(push.received.isEmpty() || settings.contains("gcm_key") || settings.contains("app_version"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        launch();
        // The next launch, with the id set, registers again; its request is at index 1, after the
        // failed one.
        await(() -> settings.contains("gcm_key"));
        String key = settings.getString("gcm_key", null);
        // key must equal the token saved in preferences, and os is sent as 0.
        assertEquals(Map.of("id", DEVICE_ID, "key", key, "os", "0", "action", "register", "package", app.getPackageName()),
                push.received.get(1));

        // A launch with a key stored for this version sends nothing, which the count of 3 below
        // relies on.
        launch();
        await(() -> false);
        // Marking the stored key as version 0 forces registration again, giving a new random token
        // from the GoogleCloudMessaging stub and storing app_version 1.
        settings.edit().putInt("app_version", 0).commit();
        launch();
        await(() -> settings.getInt("app_version", 0) == 1);
        assertTrue(push.received.size() == 3 && !key.equals(settings.getString("gcm_key", null)));

        settings.edit().clear().commit();
        // Without the gms package the activity shows the Play services error dialog, stays open
        // and sends no further request.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing() && !activity.isFinishing());
        await(() -> false);
        assertEquals(3, push.received.size());
    }

    @Test
    public void photoGridOpensAPhotoInADialog() {
        launch();
        AbsListView grid = (AbsListView) open(R.id.b_photo);
        assertEquals(activity.getResources().getStringArray(R.array.photos).length, grid.getCount());
        // Position 1 opens the second photo; performItemClick calls the grid's listener directly.
        grid.performItemClick(null, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.onBackPressed(); // clears the photo flag only
        assertTrue(page() instanceof FragmentPhoto);
        grid.performItemClick(null, 1, 1);
        // Closing the dialog itself clears the photo flag, so the next back leaves the photo page
        // for the main page.
        ShadowDialog.getLatestDialog().dismiss();
        idleFor(0);
        activity.onBackPressed();
        assertTrue(page() instanceof FragmentMain);
    }

    @Test
    public void tappingATrackPlaysItsStreamWithAdsOff() {
        launch();
        // Every data source gets a 60 s duration and no preparation delay, so prepareAsync
        // finishes on the next looper pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each new player's shadow in creation order, so index 0 belongs to the first
        // tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AbsListView list = (AbsListView) open(R.id.b_music);
        list.performItemClick(null, 0, 0);
        // The second tap releases the first player, which leaves it in END while the second
        // reaches STARTED.
        list.performItemClick(null, 1, 1);
        idleFor(3000);
        // No interstitial appears within 3 s because tapping a track turns ads off.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(DataSource.toDataSource(activity.getResources().getStringArray(R.array.track_urls)[1]),
                players.get(1).getDataSource());
        assertEquals(List.of(State.END, State.STARTED), List.of(players.get(0).getState(), players.get(1).getState()));
        // Leaving the page destroys its view, which releases the playing stream.
        open(R.id.b_info);
        assertEquals(State.END, players.get(1).getState());
    }

    @Test
    public void siteLoadsItsUrlOrSaysItIsOfflineAndBackWalksItsHistoryThenGoesToTheMainPageThenCloses() {
        launch();
        // The chat button opens the site page, whose WebView loads the URL from its arguments.
        WebView web = open(R.id.b_chat).findViewById(R.id.web);
        assertEquals("http://site.example/?p=70595", shadowOf(web).getLastLoadedUrl());
        // With three history entries there is a page to go back to, so back steps back in the
        // WebView and the site page stays.
        shadowOf(web).pushEntryToHistory("http://site.example/?p=70595");
        shadowOf(web).pushEntryToHistory("http://site.example/?p=1");
        shadowOf(web).pushEntryToHistory("http://site.example/?p=2");
        activity.onBackPressed();
        assertTrue(shadowOf(web).getGoBackInvocations() == 1 && page() instanceof FragmentSite);

        // With no active network the site page shows its offline notice and loads nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        View site = open(R.id.b_chat);
        assertTrue(site.findViewById(R.id.offline).isShown());
        assertNull(shadowOf((WebView) site.findViewById(R.id.web)).getLastLoadedUrl());
        // Back from the offline site returns to the main page, and back from the main page
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(page() instanceof FragmentMain && !activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The start, no test: MainActivity on a phone with Play services (see README). */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void run() throws Exception {
            PushServer push = phoneWithPlayServices();
            View screen = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
            // Lets the 3 s splash pass before capturing.
            idleFor(3000);
            // Waits, up to 5 s, for the registration request to reach the server.
            await(() -> !push.received.isEmpty());
            // NATIVE graphics mode makes drawing the decor view produce real pixels in this
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Writes target/screen.png at full quality; the target folder must already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
            System.out.println("Push stand-in got " + push.received);
        }
    }
}
