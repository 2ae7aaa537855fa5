/*
 * Hosts the app's single screen: a fragment container switched by five bottom buttons and the
 * options menu, plus a banner ad and a repeating interstitial ad. onCreate builds the views and
 * adds the main fragment on first start. It then checks Google Play services and, when no current
 * push key is stored, starts GoogleRegistrar in the background; its key is sent to a server and
 * saved to preferences only after a successful reply. Navigation state lives in mainPage, siteView
 * and photoView, which fillFragment, onClick, the setters called from fragments and onBackPressed
 * read and update. initViews must run before getRegistrationId, because rate() is what assigns
 * settings.
 */
package apptemplate.frosteye.ru.dom2_777;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import apptemplate.frosteye.ru.dom2_777.fragment.FragmentInfo;
import apptemplate.frosteye.ru.dom2_777.fragment.FragmentLike;
import apptemplate.frosteye.ru.dom2_777.fragment.FragmentMain;
import apptemplate.frosteye.ru.dom2_777.fragment.FragmentMusic;
import apptemplate.frosteye.ru.dom2_777.fragment.FragmentPhoto;
import apptemplate.frosteye.ru.dom2_777.fragment.FragmentSite;
import apptemplate.frosteye.ru.dom2_777.util.U;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;

import org.apache.http.Header;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {
    private SharedPreferences settings;
    /**
     * Shared image loader singleton; initViews configures it with the default configuration at
     * startup.
     */
    private ImageLoader loader = ImageLoader.getInstance();
    private Context context = this;
    private LinearLayout buttonLike,
            buttonInfo,
            buttonPhotos,
            buttonChat,
            buttonMusic, ADS;
    private RelativeLayout loading;
    /**
     * mainPage tracks whether the main fragment is showing, so back returns there before leaving.
     * photoView is set by fragments through setPhotoView and makes one back press only clear the
     * flag.
     */
    private boolean  mainPage = true, photoView = false;
    private InterstitialAd inter;
    private Handler handler = new Handler();
    /**
     * Checked when an interstitial finishes loading; setActive turns it back on with every button
     * or menu navigation.
     */
    private boolean adEnabled = true;
    private boolean siteView = false;
    private WebView currentSiteView;


    /**
     * Marks the site fragment as showing and keeps its WebView so back presses walk its history
     * first; fillFragment clears the flag on the next navigation.
     */
    public void setCurrentSiteView(WebView currentSiteView) {
        siteView = true;
        this.currentSiteView = currentSiteView;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    /**
     * Re-requests an interstitial. onAdClosed posts it 240000 ms (four minutes) after an ad is
     * closed, so ads cycle as load, show, close, wait.
     */
    private Runnable showInter = new Runnable() {
        @Override
        public void run() {
            requestNewInterstitial();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        initViews();
        inter = new InterstitialAd(this);
        inter.setAdUnitId("YOUR_AD_UNIT_ID");
        inter.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                handler.postDelayed(showInter, 240000);
            }

            @Override
            public void onAdLoaded() {
                // A load skipped here because ads are off posts no further request, since only
                // onAdClosed schedules the next one.
                if (isAdEnabled()) {
                    inter.show();
                }
            }
        });

        // On first creation the main fragment is added. After recreation the fragment manager has
        // already restored the container, so only mainPage is recomputed from the restored
        // fragment's type.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new FragmentMain())
                    .commit();
        } else {
            mainPage = getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMain;
        }

        // gcmKey is empty when nothing is stored or the stored key was saved under another version
        // code; then a fresh registration runs off the main thread.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            gcmKey = getRegistrationId(this);
            if (gcmKey.isEmpty()) {
                new GoogleRegistrar().execute();
            }
        }

        // After a fixed three-second splash the loading overlay is hidden, the action bar is shown
        // and the first interstitial is requested.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                getSupportActionBar().show();
                requestNewInterstitial();
            }
        }, 3000);
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        inter.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks on every resume, which may show the recovery dialog again or finish the
        // activity; the result is ignored here.
        checkPlayServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the splash runnable and any pending showInter so neither runs after the activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when Play services are available. A user-recoverable problem shows the
     * resolution dialog, any other problem finishes the activity, and both cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Besides wiring the five buttons to onClick, this configures the image loader, starts the
     * banner ad and updates the launch counter in rate(), which also assigns settings.
     */
    private void initViews() {
        loader.init(ImageLoaderConfiguration.createDefault(context));
        buttonLike = (LinearLayout) findViewById(R.id.b_like);
        buttonInfo = (LinearLayout) findViewById(R.id.b_info);
        buttonPhotos = (LinearLayout) findViewById(R.id.b_photo);
        buttonChat = (LinearLayout) findViewById(R.id.b_chat);
        buttonMusic = (LinearLayout) findViewById(R.id.b_music);
        loading = (RelativeLayout) findViewById(R.id.loading);
        ADS = (LinearLayout)findViewById(R.id.ads_cont);
        buttonLike.setOnClickListener(this);
        buttonInfo.setOnClickListener(this);
        buttonPhotos.setOnClickListener(this);
        buttonChat.setOnClickListener(this);
        buttonMusic.setOnClickListener(this);
        loadAds();
        rate();
    }
    private void loadAds() {
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The tag argument is not used; the container is always replaced. Any navigation through here
     * clears mainPage and siteView.
     */
    private void fillFragment(Fragment fragment, String tag) {
        mainPage = false;
        siteView = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void setPhotoView(boolean photoView) {
        this.photoView = photoView;
    }

    /**
     * Counts launches in preferences under "void": stored values 0 through 9 are incremented, and
     * a stored 10 is reset to 1 while the rating dialog is shown. From a fresh install the dialog
     * appears on the 11th launch, then on every 10th launch after that. A value above 10 matches
     * neither branch, so it is left unchanged and the dialog never shows.
     */
    private void rate() {
        settings = getSharedPreferences("apptemplatesettings", MODE_PRIVATE);
        int visits = settings.getInt("void", 0);
        if(visits < 10)
        {
            visits++;
            settings.edit().putInt("void", visits).commit();
        }
        else if(visits == 10)
        {
            settings.edit().putInt("void", 1).commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.rate_title);
            builder.setMessage(R.string.rate_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Opens the store page for this package; if no app handles the market scheme,
                    // the exception is only logged.
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_main) {
            Fragment f = new FragmentMain();
            setActive(0);
            fillFragment(f, "main");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Highlights the button whose view id equals id and resets the others. Since 0 matches no
     * resource id, passing 0 clears every highlight. Each call also re-enables interstitials.
     */
    private void setActive(int id) {
        adEnabled = true;
        buttonInfo.setBackgroundResource(buttonInfo.getId() == id ? R.drawable.button_bg_active : R.drawable.button_bg);
        buttonChat.setBackgroundResource(buttonChat.getId() == id ? R.drawable.button_bg_active : R.drawable.button_bg);
        buttonLike.setBackgroundResource(buttonLike.getId() == id ? R.drawable.button_bg_active : R.drawable.button_bg);
        buttonMusic.setBackgroundResource(buttonMusic.getId() == id ? R.drawable.button_bg_active : R.drawable.button_bg);
        buttonPhotos.setBackgroundResource(buttonPhotos.getId() == id ? R.drawable.button_bg_active : R.drawable.button_bg);
    }

    @Override
    public void onClick(View view) {
        // Each button replaces the container with a new fragment instance and highlights itself;
        // pressing the already active button still replaces the fragment.
        switch (view.getId())
        {
            case R.id.b_info:
            {
                siteView = false;
                Fragment f = new FragmentInfo();
                setActive(R.id.b_info);
                fillFragment(f, "info");
            }break;
            case R.id.b_like:
            {
                siteView = false;
                Fragment f = new FragmentLike();
                setActive(R.id.b_like);
                fillFragment(f, "like");
            }break;
            case R.id.b_photo:
            {
                siteView = false;
                Fragment f = new FragmentPhoto();
                setActive(R.id.b_photo);
                fillFragment(f, "photo");
            }break;
            // siteView is set again once FragmentSite registers its WebView.
            case R.id.b_chat:
            {
                Fragment f = new FragmentSite();
                // FragmentSite receives the page address through its arguments under the "url"
                // key.
                Bundle b = new Bundle();
                b.putString("url", "http://site.example/?p=70595");
                f.setArguments(b);
                setActive(R.id.b_chat);
                fillFragment(f, "site");
            }break;
            case R.id.b_music:
            {
                siteView = false;
                Fragment f = new FragmentMusic();
                setActive(R.id.b_music);
                fillFragment(f, "music");
            }break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order. First go back in the site WebView's history while it
        // has any, then clear the photo flag, then return to the main fragment. Only from the main
        // page does the system close the activity.
        if (siteView && currentSiteView != null && currentSiteView.canGoBack()) {
            currentSiteView.goBack();
        } else if (photoView) {
            photoView = false;
        } else if (!mainPage) {
            Log.i("OVC", "to main page");
            Fragment f = new FragmentMain();
            setActive(0);
            fillFragment(f, "main");
            // Set after fillFragment, because fillFragment always clears it.
            mainPage = true;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when an active network is connected or connecting, and false when there is no
     * active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm
                .getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private GoogleCloudMessaging gcm;
    private String gcmKey;

    /**
     * Returns the stored push key only if it was saved under the current version code. Otherwise
     * it returns empty, which forces a new registration after an app update. It reads settings, so
     * rate() must already have run.
     */
    private String getRegistrationId(Context context) {
        String key = settings.getString("gcm_key", "");
        if(key.isEmpty()) {
            return "";
        } else {
            // The MIN_VALUE default means a key stored without a version never matches.
            int registeredVersion = settings.getInt("app_version", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if(registeredVersion != currentVersion) {
                return "";
            } else {
                return key;
            }
        }
    }
    /**
     * Reads this package's versionCode; failing to find its own package is turned into a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Obtains a push registration key in the background, then posts it to the notification server
     * together with the device's ANDROID_ID and the package name.
     */
    private class GoogleRegistrar extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final String key) {
            super.onPostExecute(key);
            // An empty key means registration failed; nothing is sent, and the next launch tries
            // again because nothing was stored.
            if (key.isEmpty()) {
                return;
            }
            RequestParams params = new RequestParams();
            params.put("id", Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            params.put("key", key);
            params.put("os", "0");
            params.put("action", "register");
            params.put("package", getPackageName());
            U.CLIENT.post("http://notify.example/push/core.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The key and version code are persisted only after the server reports
                    // success. A failed post leaves the stored key empty, so registration repeats
                    // on the next launch.
                    settings.edit().putString("gcm_key", key)
                            .putInt("app_version", getAppVersion(context)).commit();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // Creates the GoogleCloudMessaging instance if onCreate has not set it.
                if(gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // On IOException gcmKey keeps its earlier value, which is empty here because this
                // task only starts when getRegistrationId returned empty.
                gcmKey = gcm.register("YOUR_GCM_SENDER_ID");
            } catch (IOException ex) {
            }
            return gcmKey;
        }
    }
}
