/*
 * Hosts a WebView that loads a remote page with JavaScript on and a JavaScriptInterface bridge
 * exposed to it. newInstance packs a tab value and the page URL into the fragment's arguments.
 * onCreateView reads only the URL back, when the view is built. The fragment must therefore be
 * created through newInstance, since the empty constructor leaves no arguments to read.
 */
package com.mivalio.cordova.tss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a remote page (menu type 3 and deep links with a non-zero type) inside MainActivity, the
 * remote twin of LocalWebViewFragment.
 */
public class WebViewFragment extends Fragment {
    /**
     * Bundle keys for the two newInstance values; ARG_NAV_CODE holds the URL that onCreateView
     * loads.
     */
    private static final String ARG_TAB = "param1";
    private static final String ARG_NAV_CODE = "param2";

    public WebViewFragment() {
        // Required empty public constructor
    }

    public static WebViewFragment newInstance(String tab, String navCode) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAB, tab);
        args.putString(ARG_NAV_CODE, navCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_web_view, container, false);
        WebView webView = view.findViewById(R.id.main_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the bridge under the name "JSInterface", and the bridge is built around
        // the hosting activity.
        webView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "JSInterface");
        // With a plain WebViewClient set, links the page follows open inside this WebView rather
        // than in a separate browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(ARG_NAV_CODE));
        return view;
    }
}
