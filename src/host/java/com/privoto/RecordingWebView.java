package com.privoto;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView runs no page; this shadow keeps every URL loaded, so the host can tell
 * what was pushed into the dashboard page.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
