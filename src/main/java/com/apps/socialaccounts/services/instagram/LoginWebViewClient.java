package com.apps.socialaccounts.services.instagram;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoginWebViewClient extends WebViewClient {

    final BaseInstagramLoginActivity activity;

    public LoginWebViewClient(BaseInstagramLoginActivity activity){
        this.activity = activity;
    }

    // Intercepts the OAuth redirect and returns its parameters to the caller
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean intercepted = false;
        // Only the callback scheme is taken over; other URLs return false and load normally.
        if (url.startsWith("followers://callback")) {
            intercepted = true;
            Uri uri = Uri.parse(url);

            Intent intent = new Intent();

            String fragment = uri.getEncodedFragment();

            if (fragment != null) {
                // Keeps the second piece of the fragment split on "=", so "access_token=abc"
                // yields "abc".
                intent.putExtra("token", fragment.split("=")[1]);
            }

            // getQueryParameter returns null for an absent parameter, so any of these extras may
            // be null.
            intent.putExtra("error_message", uri.getQueryParameter("error"));
            intent.putExtra("code_token", uri.getQueryParameter("code"));
            intent.putExtra("oauth_token", uri.getQueryParameter("oauth_token"));
            intent.putExtra("oauth_verifier", uri.getQueryParameter("oauth_verifier"));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
        return intercepted;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Intent intent = new Intent();
        // Unlike setErrorResult, no error_message is set, so the caller sees only the cancel code.
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }
    @Override
    public void onPageFinished(WebView view, String url)
    {
        activity.progressBar.setVisibility(View.INVISIBLE);

        // Hands the page body to the JavaScript interface
        view.loadUrl("javascript:window.Android.showHTML(document.body.innerHTML);");
        super.onPageFinished(view, url);
    }
}
