/*
 * Shows a dashboard web page in a WebView and keeps it in step with the signed-in account held by
 * a FollowService session. The page calls back through WebAppInterface, registered as "Android".
 * onReady pushes profile data via updateProfileView, and openList opens user lists or the sign-in
 * screen. updateProfileView sends values into the page by loading javascript: URLs that call page
 * functions. reload chains four asynchronous session steps: the reload dialog, followers,
 * counters, then new users. Each step posts its UI work back to the main thread and ends by hiding
 * progress and calling updateProfileView. The fields sync and pageReady are shared by all of these
 * callbacks.
 */
package com.privoto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.apps.socialaccounts.WebViewFragment;
import com.apps.socialaccounts.model.MediaItem;
import com.apps.socialaccounts.model.UserAccount;
import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.services.ResultCallback;
import com.apps.socialaccounts.state.SessionState;
import com.apps.socialaccounts.views.AppWebView;
import com.socialmana.followers.R;

import bolts.Task;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

public class DashboardFragment extends WebViewFragment
{
    /**
     * Set true when the view is created and cleared after the one delayed reload on older devices,
     * so that reload happens at most once per view creation.
     */
    protected Boolean pageReady = false;
    /**
     * The current session, read from SessionState in onCreateView and read again at the start of
     * each reload.
     */
    protected FollowService sync = null;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState)
    {
        final View webViewLayout = inflater.inflate(R.layout.webview, container, false);
        // webView must be assigned before the JavaScript interface is added and the page is loaded
        // below.
        webView = (AppWebView) webViewLayout.findViewById(R.id.mainView);
        super.onCreateView(inflater, container, savedInstanceState);
        // The interface is added before loadPage so the dashboard page can reach window.Android as
        // soon as it loads.
        webView.addJavascriptInterface(new WebAppInterface(this, getActivity()), "Android");
        loadPage("dashboard");
        // onReady always posts its work to the UI thread, where onCreateView is still running.
        // That work therefore runs after this assignment, and sync is set by the time
        // updateProfileView runs.
        sync = SessionState.getInstance().getUserSession();
        pageReady = true;

        return webViewLayout;
    }

    /**
     * Its methods are called by page script on the WebView's JavaScript bridge thread, not the UI
     * thread. That is why onReady hands its work to runOnUiThread.
     */
    public class WebAppInterface
    {
        final DashboardFragment fragment;

        /** Instantiate the interface and set the context */
        WebAppInterface(final DashboardFragment df,
                final Context c)
        {
            fragment = df;
            mContext = c;
        }

        @JavascriptInterface
        public void onReady()
        {
            // on API 19 and below the page is reloaded once after it first becomes ready
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            {
                // getActivity() returns null once the fragment is detached, and the resulting
                // exception is absorbed here so a late call from the page does nothing.
                try
                {
                    fragment.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Checking pageReady here means only the first onReady after view
                            // creation schedules a reload.
                            if (!fragment.getActivity().isFinishing() && fragment.pageReady)
                            {
                                // The Handler is created inside the UI-thread runnable, so the 500
                                // ms delayed reload also runs on the UI thread.
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            fragment.webView.reload();
                                            // Cleared after the reload so the page's next onReady
                                            // call only refreshes the profile.
                                            fragment.pageReady = false;
                                        }
                                        catch (final Exception ex)
                                        {
                                        }
                                    }
                                }, 500);
                            }
                        }
                    });
                }
                catch (final Exception ex)
                {}
            }
            // Runs on every onReady, including the one after the reload. A detached fragment is
            // skipped the same way as above.
            try
            {
                fragment.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!fragment.getActivity().isFinishing())
                        {
                            fragment.updateProfileView();
                        }
                    }
                });
            }
            catch (final Exception ex)
            {}
        }

        @JavascriptInterface
        public void openList(final String listType)
        {
            // Without an account the user is sent to MainActivity's sign-in. Otherwise
            // UserListActivity starts with the page-supplied listType passed through unchanged as
            // an extra.
            if (!fragment.sync.hasAccount())
            {
                ((MainActivity) getActivity()).showSignIn();
            }
            else
            {
                final Intent intent = new Intent(mContext, UserListActivity.class);

                intent.putExtra("listType", listType);
                fragment.startActivity(intent);
            }
        }

        /**
         * The activity passed in onCreateView, used as the Intent's context.
         */
        Context mContext;
    }

    /** Escapes a value for use inside a quoted JavaScript string of a javascript: URL. */
    private static String escapeJs(final String value)
    {
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029")
                .replace("%", "\\x25");
    }

    /**
     * With an account, it calls reloadProfile, reloadLastUpdated when a date exists,
     * reloadCounters, and sets the background when a media photo is known. With no account, it
     * resets the page to placeholders and stops its loading indicator.
     */
    public void updateProfileView()
    {
        if (sync.hasAccount())
        {
            final UserAccount account = sync.getAccount();

            if (account != null)
            {
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(account.username);

                // String.valueOf turns a null username into the text null rather than throwing.
                final String username = escapeJs(String.valueOf(sync.getAccount().username));
                final String fullName = (account.fullName != null) ? escapeJs(account.fullName) : "";
                final String photoUrl = escapeJs((sync.getAccount().profilePicture != null) ?
                        sync.getAccount().profilePicture : "img/anonymous-user.png");

                // Logs the same script that is loaded next.
                Log.d("DashboardFragment", "javascript:" +
                                "reloadProfile(" + "\""
                                + username + "\"" +
                                "," + "\"" + fullName + "\"" +
                                "," + "\"" + photoUrl + "\"" +
                                "," + "\"" + sync.getAccount().followersCount + "\"" +
                                "," + "\"" + sync.getAccount().followingCount + "\"" +
                                "," + "\"" + sync.getAccount().mediaCount + "\"" +
                                ")");
                // Each of the six arguments goes in double quotes, so the counts reach
                // reloadProfile as strings.
                webView.loadUrl(
                        "javascript:" +
                                "reloadProfile(" + "\""
                                + username + "\"" +
                                "," + "\"" + fullName + "\"" +
                                "," + "\"" + photoUrl + "\"" +
                                "," + "\"" + sync.getAccount().followersCount + "\"" +
                                "," + "\"" + sync.getAccount().followingCount + "\"" +
                                "," + "\"" + sync.getAccount().mediaCount + "\"" +
                                ")"
                        );

                // The last-update time is shown as a long date with a short time in the device's
                // default locale.
                final DateFormat dateFormat =
                        SimpleDateFormat.getDateTimeInstance(
                                SimpleDateFormat.LONG, SimpleDateFormat.SHORT);
                final Date dateValue = account.lastUpdated;

                if (dateValue != null)
                {
                    final String dateStr = dateFormat.format(dateValue);

                    webView.loadUrl("javascript:" +
                            "reloadLastUpdated(" + "\"" + dateStr + "\"" + ")");
                }

                // Each of the five counters from the account is passed as a quoted string.
                webView.loadUrl("javascript:" +
                        "reloadCounters(" +
                        "\"" + sync.getAccount().newFollowersCount + "\"" +
                        "," + "\"" + sync.getAccount().newUnfollowersCount + "\"" +
                        "," + "\"" + sync.getAccount().themNotFollowingBackCount + "\"" +
                        "," + "\"" + sync.getAccount().imNotFollowingBackCount + "\"" +
                        "," + "\"" + sync.getAccount().blockedMeCount + "\"" +
                        ")");

                // A null or empty media photo leaves the page's current background unchanged.
                if (sync.getAccount().mediaPhotoUrl != null && sync.getAccount().mediaPhotoUrl.length() != 0)
                {
                    webView.loadUrl("javascript:$('#background-image').css('background-image', 'url("
                            + escapeJs(sync.getAccount().mediaPhotoUrl) + ")')");
                }
            }
        }
        else
        {
            webView.loadUrl("javascript:$('#background-image').css('background-image', 'url(img/default-back-instagram.png)')");
            // The page receives empty name fields, the anonymous avatar, and a "-" for each of the
            // three counts.
            webView.loadUrl("javascript:reloadProfile(" + "\"\"" + "," + "\"\"" + "," + "\"img/anonymous-user.png\", \"-\",\"-\",\"-\")");
            webView.loadUrl("javascript:reloadCounters(\"0\"," + "\"0\"," + "\"0\", \"0\",\"0\",\"0\")");
            webView.loadUrl("javascript:reloadLastUpdated(\"Never\")");
            webView.loadUrl("javascript:stopUILoading()");
        }
    }

    /**
     * Calls fetchRecentMedia with the account's own userId. On success, uses the photoUri of
     * getLatestMediaItem() as the page background. Failures and exceptions, including a null media
     * item, are ignored.
     */
    final void refreshProfile()
    {
        try
        {
            sync.fetchRecentMedia(sync.getAccount().userId, 1, new ResultCallback ()
            {
                @Override
                public void onSuccess(final Object result)
                {
                    try
                    {
                        MediaItem m = sync.getLatestMediaItem();
                        // The URL is stored on the account so later updateProfileView calls keep
                        // using it as the background.
                        sync.getAccount().mediaPhotoUrl = m.photoUri;

                        // The fetch callback may arrive off the UI thread, so the WebView is
                        // touched only through runOnUiThread.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!getActivity().isFinishing())
                                {
                                    webView.loadUrl("javascript:$('#background-image').css('background-image', 'url("
                                            + escapeJs(String.valueOf(sync.getAccount().mediaPhotoUrl)) + ")')");
                                }
                            }
                        });
                    }
                    catch (final Exception ex)
                    {
                    }
                }

                @Override
                public void onFailure(final int status, final String msg)
                {

                }
            });
        }
        catch(final Exception ex)
        {}
    }

    public void reload()
    {
        // The session is read again here, so this reload works on whatever session SessionState
        // holds now.
        sync = SessionState.getInstance().getUserSession();
        // There is no dialog yet on a first reload or after hideProgress.
        if (sync.progressDialog != null)
            sync.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (final DialogInterface dialog, final int which)
                    {
                        try
                        {
                            // Cancel clears the session's loading flag, dismisses and hides the
                            // progress, stops the page spinner and redraws from the current
                            // account data.
                            sync.loading = false;
                            dialog.dismiss();
                            sync.hideProgress();
                            webView.loadUrl("javascript:stopUILoading()");
                            updateProfileView();
                        }
                        catch (final Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
        try
        {
            // The page spinner starts before the reload dialog is shown. A failure here is ignored
            // so the reload still proceeds.
            webView.loadUrl("javascript:startUILoading()");
        }
        catch (final Exception ex)
        {}
        sync.showReloadDialog(new ResultCallback()
        {
            @Override
            public void onSuccess(final Object result)
            {
                // The profile media refresh runs alongside the followers reload and only affects
                // the background image.
                refreshProfile();
                // Progress is counted as 2 pages plus one per 50 followers and one per 50
                // followed, using integer division. Example: 120 followers and 75 following give 2
                // + 2 + 1 = 5.
                sync.expectedPageCount = 2;
                sync.expectedPageCount += sync.getAccount().followersCount / 50;
                sync.expectedPageCount += sync.getAccount().followingCount / 50;

                if (sync.progressDialog != null)
                {
                    sync.progressDialog.setMax(sync.expectedPageCount);
                    sync.progressDialog.setMessage("Reloading Profile...");
                    sync.progressDialog.setCanceledOnTouchOutside(false);
                }

                // Each later step starts only from the success path of the one before it. Every
                // failure path hides progress, stops the page spinner and redraws the profile.
                sync.reloadFollowers(new ResultCallback()
                {
                    @Override
                    public void onSuccess (final Object result)
                    {
                        // The time is stamped as soon as followers reload, so it is set even if
                        // the counters step later fails.
                        sync.getAccount().lastUpdated = new Date();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!getActivity().isFinishing())
                                {
                                    // reloadCounters is started on a background task rather than
                                    // on the UI thread this runnable runs on.
                                    Task.callInBackground(new Callable<Void>()
                                    {
                                        @Override
                                        public Void call()
                                        {
                                            sync.reloadCounters(new ResultCallback()
                                            {
                                                @Override
                                                public void onSuccess(final Object result)
                                                {
                                                    // After the counters load, the block-list spinner
                                                    // starts and the profile is redrawn with the new
                                                    // counters.
                                                    getActivity().runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (!getActivity().isFinishing())
                                                            {
                                                                if (webView != null)
                                                                {
                                                                    webView.loadUrl("javascript:startBlocksMeLoading()");
                                                                }

                                                                updateProfileView();
                                                            }
                                                        }
                                                    });

                                                    // New users are processed next. Either outcome stops
                                                    // the block-list spinner and redraws the profile.
                                                    sync.processNewUsers(new ResultCallback()
                                                    {
                                                        @Override
                                                        public void onSuccess(final Object result)
                                                        {
                                                            getActivity().runOnUiThread(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    if (!getActivity().isFinishing())
                                                                    {
                                                                        if (webView != null)
                                                                        {
                                                                            webView.loadUrl("javascript:stopBlocksMeLoading()");
                                                                        }

                                                                        updateProfileView();
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailure(final int status, final String msg)
                                                        {
                                                            getActivity().runOnUiThread(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    if (!getActivity().isFinishing())
                                                                    {
                                                                        if (webView != null)
                                                                        {
                                                                            webView.loadUrl("javascript:stopBlocksMeLoading()");
                                                                        }

                                                                        updateProfileView();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });

                                                    // Posted right after processNewUsers starts, without
                                                    // waiting for it. The main progress and page spinner
                                                    // end while the block-list spinner may still be
                                                    // running.
                                                    getActivity().runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (!getActivity().isFinishing())
                                                            {
                                                                sync.hideProgress();
                                                                if (webView != null)
                                                                {
                                                                    webView.loadUrl("javascript:stopUILoading()");
                                                                }

                                                                updateProfileView();
                                                            }
                                                        }
                                                    });

                                                }

                                                @Override
                                                public void onFailure(final int status, final String msg)
                                                {
                                                    getActivity().runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (!getActivity().isFinishing())
                                                            {
                                                                sync.hideProgress();

                                                                if (webView != null)
                                                                {
                                                                    webView.loadUrl("javascript:stopUILoading()");
                                                                }

                                                                updateProfileView();
                                                            }
                                                        }
                                                    });
                                                }
                                            });

                                            return null;
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int status, final String msg)
                    {
                        // This failure path calls hideProgress and updateProfileView directly,
                        // without runOnUiThread or the isFinishing check used on the other paths.
                        sync.hideProgress();
                        if (webView != null)
                        {
                            webView.loadUrl("javascript:stopUILoading()");
                        }

                        updateProfileView();
                    }
                });
            }

            @Override
            public void onFailure(final int status, final String msg)
            {
                sync.hideProgress();

                if (webView != null)
                {
                    webView.loadUrl("javascript:stopUILoading()");
                }

                updateProfileView();
            }
        });

        // The page shows the account's current data at once, while the reload steps run
        // asynchronously.
        updateProfileView();
    }
}
