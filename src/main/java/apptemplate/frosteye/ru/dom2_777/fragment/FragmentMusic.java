/*
 * Lists the names in the tracks array and streams the matching entry of track_urls when one is
 * tapped, holding at most one MediaPlayer in the player field. Each tap releases the current
 * player before building a new one, so switching tracks stops the old stream, and destroying the
 * view releases it as well. Each tap also switches off the hosting MainActivity's ads.
 */
package apptemplate.frosteye.ru.dom2_777.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import apptemplate.frosteye.ru.dom2_777.MainActivity;
import apptemplate.frosteye.ru.dom2_777.R;

import java.io.IOException;

public class FragmentMusic extends Fragment {
    private MediaPlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_music, container, false);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.tracks)));
        // The URL is looked up by list position, so track_urls must be in the same order as tracks
        // and at least as long, or a tap throws ArrayIndexOutOfBoundsException.
        list.setOnItemClickListener((parent, view, position, id) -> play(getResources().getStringArray(R.array.track_urls)[position]));
        return list;
    }

    private void play(String url) {
        release();
        player = new MediaPlayer();
        // Playback starts only when asynchronous preparation finishes, because prepareAsync
        // returns at once.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("music", "Could not play " + url, e);
        }
        // No interstitial breaks into the music until the next navigation.
        ((MainActivity) getActivity()).setAdEnabled(false);
    }

    /**
     * Nulling the field after release makes a second call a no-op, for example onDestroyView after
     * a tap has already replaced the player.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops the stream when this page's view goes away, such as when another page replaces it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        release();
    }
}
