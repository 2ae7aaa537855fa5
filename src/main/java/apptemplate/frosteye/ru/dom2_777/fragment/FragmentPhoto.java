/*
 * Shows the URLs in the photos array as a grid of images and opens a tapped one full screen in a
 * dialog. Every image goes through show, which first sets a placeholder drawable and then asks the
 * shared ImageLoader to load the URL into that view. While the dialog is up, the hosting
 * MainActivity's photo flag is set, and dismissing the dialog clears it again.
 */
package apptemplate.frosteye.ru.dom2_777.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import apptemplate.frosteye.ru.dom2_777.MainActivity;
import apptemplate.frosteye.ru.dom2_777.R;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FragmentPhoto extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_photo, container, false);
        String[] photos = getResources().getStringArray(R.array.photos);
        // Resource id 0 is never used because getView is overridden and builds its own cells; the
        // adapter only supplies the count and items.
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell still shows its old photo, so show resets it to the placeholder
                // before the new URL loads.
                ImageView cell = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                show(photos[position], cell);
                return cell;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> open(photos[position]));
        return grid;
    }

    /**
     * Builds a new dialog and ImageView on each tap; the photo loads into it the same way as grid
     * cells.
     */
    private void open(String url) {
        MainActivity activity = (MainActivity) getActivity();
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(activity);
        show(url, image);
        dialog.setContentView(image);
        // The listener clears the flag whichever way the dialog closes, whether by back or by
        // dismiss.
        dialog.setOnDismissListener(d -> activity.setPhotoView(false));
        dialog.show();
        activity.setPhotoView(true);
    }

    /**
     * Static because it touches no fragment state; the placeholder covers the view until
     * ImageLoader has the image.
     */
    private static void show(String url, ImageView view) {
        view.setImageResource(R.drawable.photo_placeholder);
        ImageLoader.getInstance().displayImage(url, view);
    }
}
