package com.apps.socialaccounts.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the webview layout.
 */
public class AppWebView extends WebView {

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
