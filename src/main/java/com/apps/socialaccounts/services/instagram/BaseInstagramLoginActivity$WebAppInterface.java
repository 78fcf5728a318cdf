package com.apps.socialaccounts.services.instagram;

import android.webkit.JavascriptInterface;

/**
 * Bridge for page JavaScript. LoginWebViewClient calls showHTML with the page body after every
 * page finishes.
 */
public class BaseInstagramLoginActivity$WebAppInterface {

        final BaseInstagramLoginActivity activity;

        public BaseInstagramLoginActivity$WebAppInterface(BaseInstagramLoginActivity activity) {
            this.activity = activity;
        }

        // Called from the page with its body; "Forbidden" means the login was blocked
        @JavascriptInterface
        public void showHTML(String html) {
            // Only a body of exactly "Forbidden" counts. Any other body, or null, is ignored.
            if(html != null && html.equals("Forbidden"))
                activity.setErrorResult("Instagram has recently added a ‘captcha’ to their app to confirm that you’re a human and not a bot. To get past this, you’ll have to login to the real instagram app and share/like a photo. After you do that, you should be able to access all your 3rd party apps again.");            }
    }
