/*
 * Builds the web sign-in screen for the session's service. The session from SessionState serves as
 * loginCallback and supplies the service name for the title. The session is given a listener that
 * loads any URL it hands over into the WebView. The session's onRefresh is then called, with a
 * JavaScript interface named "Android" and a LoginWebViewClient attached to the same WebView. All
 * WebView cookies are cleared first, so the page starts without a previous login. A progress
 * spinner is shown at the right of the action bar.
 */
package com.privoto;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.apps.socialaccounts.services.UserCallback;
import com.apps.socialaccounts.services.instagram.BaseInstagramLoginActivity;
import com.apps.socialaccounts.services.instagram.LoginWebViewClient;
import com.apps.socialaccounts.state.SessionState;
import com.socialmana.followers.R;

@SuppressLint("SetJavaScriptEnabled")
public class LoginActivity extends BaseInstagramLoginActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load login callback from session state
        loginCallback = SessionState.getInstance().getUserSession();

        setContentView(R.layout.activity);

        // sets title
        setTitle(getString(R.string.sign_in_service, loginCallback.getServiceName()));

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar becomes the support action bar only when the layout contains one.
        if (toolbar != null)
        {
            toolbar.setTitle(getString(R.string.sign_in_service, loginCallback.getServiceName()));
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Removes every WebView cookie for the app, so the sign-in page does not reuse an earlier
        // session.
        CookieManager.getInstance().removeAllCookie();
        // webView is assigned before the URL listener is registered, because that listener loads
        // URLs into it.
        webView = (WebView) findViewById(R.id.mainView);
        webView.getSettings().setJavaScriptEnabled(true);

        // The listener is set before onRefresh runs, so any URL the session hands over during the
        // refresh is loaded into this WebView.
        loginCallback.setServiceListener(new UserCallback()
        {
            @Override
            public void onUserSelected(final String url)
            {
                webView.loadUrl(url);
            }
        });

        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        loginCallback.onRefresh();

        webView.setWebViewClient(new LoginWebViewClient(this));

        // A throwaway LinearLayout is passed as the parent so the spinner's layout parameters
        // resolve, while false keeps it unattached.
        final View v = LayoutInflater.from(this).inflate(
        R.layout.progress_bar, new LinearLayout(this), false);
        progressBar = ((ProgressBar) v.findViewById(R.id.progress_spinner));
        progressBar.setVisibility(View.VISIBLE);

        // Places the spinner at the right of the action bar, centred vertically.
        final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        getSupportActionBar().setCustomView(v, lp);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }
}
