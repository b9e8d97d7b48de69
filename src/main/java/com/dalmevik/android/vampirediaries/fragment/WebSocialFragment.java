/*
 * Loads a permalink URL, stored in the arguments bundle by newInstance, into a WebView that is the
 * fragment's whole view.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a social entry's permalink page.
 */
public class WebSocialFragment extends BaseFragment {

    private static final String KEY_PERMALINK = "PERMALINK";

    /**
     * The URL goes into the arguments rather than a field, so it is still there when the framework
     * recreates the fragment.
     */
    public static WebSocialFragment newInstance(String permalink) {
        WebSocialFragment fragment = new WebSocialFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PERMALINK, permalink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Arguments exist only when the fragment was made through newInstance.
        webView.loadUrl(getArguments().getString(KEY_PERMALINK));
        return webView;
    }
}
