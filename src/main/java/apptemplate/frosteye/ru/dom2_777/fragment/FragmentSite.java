/*
 * Shows a web page whose URL comes from the fragment's arguments under the key url, or an offline
 * notice when the hosting MainActivity reports no connection. When online, the WebView is handed
 * to the activity through setCurrentSiteView.
 */
package apptemplate.frosteye.ru.dom2_777.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import apptemplate.frosteye.ru.dom2_777.MainActivity;
import apptemplate.frosteye.ru.dom2_777.R;

public class FragmentSite extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_site, container, false);
        WebView web = root.findViewById(R.id.web);
        MainActivity activity = (MainActivity) getActivity();
        if (activity.isOnline()) {
            web.setWebViewClient(new WebViewClient()); // followed links stay inside
            // Needs arguments holding a url string; without any arguments getArguments returns
            // null and this line throws.
            web.loadUrl(getArguments().getString("url"));
            activity.setCurrentSiteView(web);
        } else {
            // Offline, nothing is loaded and the activity is not given the WebView.
            root.findViewById(R.id.offline).setVisibility(View.VISIBLE);
        }
        return root;
    }
}
