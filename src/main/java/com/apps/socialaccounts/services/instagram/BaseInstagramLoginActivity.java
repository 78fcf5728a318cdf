/*
 * Base screen for an Instagram login in a WebView: it holds the web view, progress bar and
 * FollowService callback, and hands failures back to the starting activity as a result intent. The
 * nested WebAppInterface gets the page body from script and closes the screen with an error
 * message when that body is exactly "Forbidden".
 */
package com.apps.socialaccounts.services.instagram;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.apps.socialaccounts.services.FollowService;

public class BaseInstagramLoginActivity extends AppCompatActivity {

    protected FollowService loginCallback = null;

    public WebView webView = null;
    protected ProgressBar progressBar = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the callback's loading state however the screen ends: success, error or back
        // press.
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
        // RESULT_OK is sent even for errors, so the caller must read the error_message extra to
        // tell them apart.
        setResult(RESULT_OK, intent);
        finish();
    }

    public static class WebAppInterface {

        final BaseInstagramLoginActivity activity;

        public WebAppInterface(BaseInstagramLoginActivity activity) {
            this.activity = activity;
        }

        // Called from the page with its body; "Forbidden" means the login was blocked
        @JavascriptInterface
        public void showHTML(String html) {
            // The whole body is compared, case-sensitively; a null body or any other text leaves
            // the screen open.
            if(html != null && html.equals("Forbidden"))
                activity.setErrorResult("Instagram has recently added a ‘captcha’ to their app to confirm that you’re a human and not a bot. To get past this, you’ll have to login to the real instagram app and share/like a photo. After you do that, you should be able to access all your 3rd party apps again.");            }
    }
}
