package com.apps.socialaccounts.services.instagram;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.apps.socialaccounts.services.FollowService;

/**
 * Shared base for the Instagram login screens. LoginWebViewClient reads webView and progressBar
 * from here while pages load.
 */
public class BaseInstagramLoginActivity extends AppCompatActivity {

    protected FollowService loginCallback = null;

    public WebView webView = null;
    protected ProgressBar progressBar = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs however the screen closes (result, error or back press), so the loading state is
        // always cleared.
        loginCallback.setLoadingState(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    // Returns the error message to the caller and closes the login screen
    protected void setErrorResult(String message) {
        Intent intent = new Intent();
        intent.putExtra("error_message", message);
        // Sent as RESULT_OK, so callers must check the error_message extra to tell an error from a
        // login.
        setResult(RESULT_OK, intent);
        finish();
    }
}
