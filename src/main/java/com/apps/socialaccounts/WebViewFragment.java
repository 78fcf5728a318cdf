package com.apps.socialaccounts;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.socialaccounts.views.AppWebView;

/**
 * Shows a page bundled in the assets. A subclass sets webView before calling onCreateView.
 */
public class WebViewFragment extends Fragment {

    protected AppWebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    /** Loads assets/name.html. */
    protected void loadPage(String name) {
        webView.loadUrl("file:///android_asset/" + name + ".html");
    }
}
