/*
 * Shows the like page by inflating fragment_like with the container's layout params but
 * unattached, leaving the fragment manager to place the returned view.
 */
package apptemplate.frosteye.ru.dom2_777.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import apptemplate.frosteye.ru.dom2_777.R;

public class FragmentLike extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_like, container, false);
    }
}
