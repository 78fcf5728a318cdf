/*
 * Keeps a local record of one account's followers, following, unfollowers and blocked-me users,
 * and shows progress dialogs while it works. reloadFollowers starts both fetches, and saveUsers
 * runs saveFollowers and then saveFollowing. Each save compares newFollowers or newFollowing with
 * the stored rows by userId, using fetchedFollowerIds or fetchedFollowingIds to find users who are
 * gone. Gone users go into the shared usersToCheck list, which processNewUsers then checks with
 * lookUpRelationship. An account must be set through loadAccount or setAccount before saving,
 * updateStatus, reloadCounters or processNewUsers, since each of these reads account. clearCaches
 * nulls the static maps in UserDatabase, and updateStatus and removeBlockedBy only edit those maps
 * when they are loaded.
 */
package com.apps.socialaccounts.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.apps.socialaccounts.model.Account;
import com.apps.socialaccounts.model.BlockedMe;
import com.apps.socialaccounts.model.Follower;
import com.apps.socialaccounts.model.Following;
import com.apps.socialaccounts.model.MediaItem;
import com.apps.socialaccounts.model.Unfollower;
import com.apps.socialaccounts.model.UserAccount;
import com.apps.socialaccounts.model.UserInfo;
import com.apps.socialaccounts.state.Preferences;
import com.apps.socialaccounts.state.UserDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.scribe.oauth.OAuthService;

/**
 * Service that keeps the local follower, following, unfollower and blocked-me tables in step with
 * fetched lists. The fetch, follow, unfollow and look-up methods here only report failure, with
 * status 0 and no message.
 */
public class FollowService {

    public static int MODE_NONE = 0;
    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;
    public static int MODE_THREE = 3;

    public static int MODE_SECONDARY = 1;
    public static int MODE_TERTIARY = 2;

    public static int MAX_RETRY_COUNT = 6;

    public static int ERROR_GENERAL = 1;
    public static int ERROR_TEMPORARY = 2;
    public static int ERROR_NOT_FOUND = 3;

    public static String API_VERSION_KEY = "kServiceAPIVersion";
    public static String SERVICE_MODE_KEY = "kServiceMode";
    public static String PRIVATE_MODE = "PRIVATE";
    public static String EXPLICIT_MODE = "EXPLICT";
    public static String IMPLICIT_MODE = "IMPLICT";

    public static String ANDROID_GUID_KEY = "kAndroidGUID";
    public static String PREMIUM_PACK_KEY = "kAppPremiumPack";
    public static String APP_VERSION_KEY = "kAppVersion";
    public static String APP_INSTALL_DATE_KEY = "kAppInstallDate";

    public static String COINS_PER_FOLLOW_KEY = "kServiceCoinsPerFollow";
    public static String COINS_PER_FOLLOWER_KEY = "kServiceCoinsPerFollower";

    public static String VALIDATE_INCOMING_USERS_KEY = "kServiceValidateIncomingUsers";
    public static String VALIDATE_OUTGOING_USERS_KEY = "kServiceValidateOutgoingUsers";

    public static String INSTAGRAM_CLIENT_ID_KEY = "kServiceInstagramClientID";
    public static String INSTAGRAM_REDIRECT_URI_KEY = "kServiceInstagramRedirectURI";

    public static String STRIPE_KEY = "kServiceStripe";
    public static String SHARED_APPS_KEY = "kSharedApps";

    public static String NO_USER = "nouser";
    /**
     * updateStatus compares a status with equals against STATUS_NONE_VALUE, FOLLOWS_STATUS,
     * BLOCKS_STATUS and REQUESTED_STATUS; any other string, FOLLOWED_BY_STATUS included, takes its
     * failure branch.
     */
    public static String STATUS_NONE_VALUE = "none";
    public static String FOLLOWS_STATUS = "follows";
    public static String BLOCKS_STATUS = "blocks";
    public static String REQUESTED_STATUS = "requested";
    public static String FOLLOWED_BY_STATUS = "followed_by";


    public ProfileListener profileListener;
    protected UserCallback serviceListener;
    /**
     * totalCount and completedCount belong to the current processNewUsers run. They are reset at
     * its start, and the run answers once completedCount reaches totalCount.
     */
    protected int totalCount = 0;
    protected int completedCount = 0;
    public Boolean statusChanged = false;
    /**
     * Set by saveFollowers when there are no stored followers. New followers are then saved as
     * ignored and without a date.
     */
    protected Boolean firstRun = false;
    public Boolean isSyncing = false;
    /**
     * The reloadFollowers callbacks only call saveUsers when both flags are false, so a fetch must
     * clear its own flag before it answers or that answer saves nothing.
     */
    public Boolean fetchingFollowers = false;
    public Boolean fetchingFollowing = false;
    protected Boolean isPaused = false;
    public int expectedPageCount = 2;
    protected Boolean loadingState = false;
    protected String userId;
    /**
     * Its accountId is copied onto every row this class creates. Methods that read it throw if it
     * is null.
     */
    public UserAccount account;
    public Boolean loading = false;
    protected Preferences store;

    protected int errorCount = 0;
    int retryCount = 0;


    public OAuthService oauthService;
    ArrayList queuedUsers = null;

    /**
     * Users missing from the latest fetch. saveFollowers and saveFollowing append to it and
     * processNewUsers reads it. reloadFollowers replaces it with an empty list, and the save
     * methods throw if it is still null.
     */
    protected ArrayList usersToCheck;
    /**
     * Ids of every user in the latest fetch. Any stored entry not listed here is treated as gone.
     */
    public ArrayList fetchedFollowingIds;
    /**
     * Same role for followers, read by saveFollowers. It must be set before that method runs.
     */
    public ArrayList fetchedFollowerIds;

    /**
     * Fetched entries used only as templates: their userId, username, fullName and profilePicture
     * are copied onto stored rows, and the entries themselves are never saved.
     */
    public ArrayList newFollowers;
    public ArrayList newFollowing;


    public Context context;

    /**
     * Created on demand by showProgress and set to null by hideProgress, so each show after a hide
     * builds a new dialog.
     */
    public ProgressDialog progressDialog;

    public FollowService(Context context) {
        this.context = context;
        this.store = new Preferences(context);

    }

    public Preferences getStore() {
        return store;
    }

    public void onRefresh() {
    }

    public UserAccount getAccount() {
        return this.account;
    }

    public void setAccount(UserAccount account) {
        this.account = account;
    }

    /**
     * Only acts when no account is held. It first looks for a stored UserAccount with this UserId.
     * Failing that, it saves a new active account whose userId and accountId both equal the given
     * id; loadAccount("42") gives both fields the value "42".
     */
    public void loadAccount(String userId) {
        if (account == null) {
            UserAccount existingAccount = new Select().from(UserAccount.class).where("UserId = ?", userId).executeSingle();
            if (existingAccount != null) {
                account = existingAccount;
            } else {
                account = new UserAccount();
                account.userId = userId;
                account.accountId = userId;
                account.active = true;
                account.save();
            }
        }
    }


    public String getServiceName() {
        return "";
    }

    public void sendRequest(String url, String authorizationKey, final ResultCallback callback) {

    }


    public Boolean hasAccount() {
        return account != null;
    }


    public Boolean getLoading() {
        return loading;
    }

    public void setLoadingState(Boolean newState) {
        loadingState = newState;
    }


    /**
     * Caches are cleared first. If account.delete throws, the catch only prints the error, account
     * keeps its value and the tables are not deleted.
     */
    public void logout() {
        clearCaches();
        try {
            if (account != null) {
                account.delete();
                account = null;
            }
            UserDatabase.deleteAllTables();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets loading to true before anything else. Only the dialog's Cancel button sets it back to
     * false.
     */
    public void showReloadDialog(final ResultCallback callback) {

        loading = true;

        try {
            showProgress();

            // Changes the dialog that showProgress just built or reused. context must be an
            // Activity; a cast failure, or a null dialog when the activity is finishing, is caught
            // below and only printed.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);


            progressDialog.setCancelable(false);
            // Replaces the Cancel button from showProgress. This one also clears loading, and
            // hideProgress dismisses the dialog and drops it.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loading = false;
                    hideProgress();
                }
            });

            if (progressDialog != null && !((Activity) context).isFinishing()) {
                progressDialog.setMessage("Reloading Profile ...");
                progressDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each fetch that succeeds triggers its own saveUsers, unless the other fetch is still paging.
     * Each fetch that fails is passed on to callback.
     */
    public void reloadFollowers(final ResultCallback callback) {


        // A fresh list, so both save steps of this reload append the users they drop to one queue
        // for processNewUsers.
        usersToCheck = new ArrayList();

        fetchFollowers(new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                if (!fetchingFollowers && !fetchingFollowing) {
                    saveUsers(callback);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                // With the default fetches, both requests fail at once, so callback gets onFailure
                // twice, each time with status 0 and a null message.
                callback.onFailure(statusCode, error);
            }
        });

        fetchFollowing(new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                if (!fetchingFollowers && !fetchingFollowing) {
                    saveUsers(callback);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
            }
        });
    }

    /**
     * Requires account to be set. The caches and statusChanged are cleared before the six counters
     * are read from UserDatabase. The account is then saved and callback gets null.
     */
    public void reloadCounters(final ResultCallback callback) {
        clearCaches();

        this.account.followersCount = UserDatabase.countFollowers();
        // followingCount comes from countPublicFollowing.
        this.account.followingCount = UserDatabase.countPublicFollowing();
        this.account.newFollowersCount = UserDatabase.countNewFollowers();
        this.account.newUnfollowersCount = UserDatabase.countNewUnfollowers();
        this.account.themNotFollowingBackCount = UserDatabase.countThemNotFollowingBack();
        this.account.imNotFollowingBackCount = UserDatabase.countImNotFollowingBack();

        Log.d("Service", "reloaded counters");
        this.account.save();
        if (callback != null) {
            callback.onSuccess(null);

        }
    }

    public void fetchFollowers(final ResultCallback callback) {
        if (callback != null) {
            callback.onFailure(0, null);
        }
    }

    public void fetchFollowing(final ResultCallback callback) {
        if (callback != null) {
            callback.onFailure(0, null);
        }
    }

    /**
     * Requires a non-null callback and usersToCheck. With an empty queue it answers at once;
     * otherwise it answers after totalCount lookUpRelationship answers. Example: 250 queued gives
     * totalCount 100, so users at index 0 to 99 are requested and the other 150 are left. If any
     * request never answers, callback never fires.
     */
    public void processNewUsers(final ResultCallback callback) {
        if (usersToCheck.size() == 0) {
            account.blockedMeCount = UserDatabase.countNewBlockedMe();
            callback.onSuccess(null);

        } else {
            // Both counters are reset for this run; lookups left over from an earlier run would
            // add to the new completedCount.
            totalCount = usersToCheck.size();
            completedCount = 0;
            // only the first 100 queued users are checked in one run
            if (usersToCheck.size() > 100) {
                // With more than 100 queued, blockedMeCount is also set here, before any lookup,
                // and set again when the run ends.
                account.blockedMeCount = UserDatabase.countNewBlockedMe();
                totalCount = 100;
            }
            int index = 0;

            for (final UserInfo user : (ArrayList<UserInfo>) usersToCheck) {
                // index counts every queued user, but only those below totalCount are looked up.
                // The list is not trimmed, so the rest stay queued.
                if (totalCount > index) {
                    lookUpRelationship(user, true, new UserActionListener() {
                        @Override
                        public void onSuccess(String incomingStatus, String outgoingStatus) {
                            completedCount += 1;
                            if (completedCount == totalCount) {
                                account.blockedMeCount = UserDatabase.countNewBlockedMe();
                                callback.onSuccess(null);

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String message) {
                            // A failed lookup still counts toward completion, so callback always
                            // gets onSuccess. With the default lookUpRelationship every call fails
                            // at once, and the run finishes during the loop's last lookup.
                            completedCount += 1;
                            if (completedCount == totalCount) {
                                account.blockedMeCount = UserDatabase.countNewBlockedMe();

                                callback.onSuccess(null);

                            }
                        }
                    });
                }
                index += 1;
            }
        }
    }


    public void fetchRecentMedia(String accountId, Integer tries, final ResultCallback callback) {
        if (callback != null) {
            callback.onFailure(0, null);
        }
    }

    public void followUser(String userId, final StatusCallback callback) {
        if (callback != null) {
            callback.onFailure(0, null);
        }
    }

    public void unfollowUser(String userId, final StatusCallback callback) {
        if (callback != null) {
            callback.onFailure(0, null);
        }
    }


    public void lookUpRelationship(final UserInfo userInfo, Boolean updateStatuses, final UserActionListener callback) {
        if (callback != null) {
            callback.onFailure(0, null);
        }
    }

    /**
     * Returns the MediaItem with the latest DateInserted, or null when the table has no rows.
     */
    public MediaItem getLatestMediaItem() {
        return new Select().from(MediaItem.class).orderBy("DateInserted DESC").limit(1).executeSingle();
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it reuses any existing dialog and
     * shows it if it is hidden.
     */
    public void showProgress() {

        try {

            if (!((Activity) context).isFinishing()) {
                if (progressDialog == null) {

                    progressDialog = new ProgressDialog(context);
                    // This Cancel button only dismisses the dialog and leaves the field set, so
                    // the next showProgress shows the same dialog again.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // Set on every call, after show, so it overwrites any earlier message, such as the
                // one set by showReloadDialog.
                progressDialog.setMessage("Please Wait ...");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when dismiss throws.
        progressDialog = null;

    }

    /**
     * Only the four UserDatabase maps and statusChanged are reset; no database rows are touched.
     */
    public void clearCaches() {
        UserDatabase.followingByUserId = null;
        UserDatabase.blockedMeByUserId = null;
        UserDatabase.publicFollowingUserIds = null;
        UserDatabase.followerUserIds = null;
        statusChanged = false;
    }

    public void applyStatus(UserInfo userInfo, String newStatus, ResultCallback callback) {
        if (newStatus.equals(BLOCKS_STATUS)) {
        }
    }

    /**
     * Requires userInfo.userId and newStatus; without them callback gets "User not found". For
     * any other input statusChanged is set, even for an unknown status.
     */
    public void updateStatus(UserInfo userInfo, String newStatus, ResultCallback callback) {

        // userInfo itself must not be null; only its userId and the status are checked.
        if (!(userInfo.userId != null && newStatus != null)) {
            if (callback != null) {
                callback.onFailure(0, "User not found");
            }
            return;
        }
        statusChanged = true;
        // Reuses the stored blocked-me entry or makes a new one with ignored set to false. A
        // reused entry keeps its ignored flag, but its date and profile fields are reset. The
        // blockedMeByUserId cache is not updated here.
        if (newStatus.equals(BLOCKS_STATUS)) {
            BlockedMe blocked = UserDatabase.findBlockedMeByUserId(userInfo.userId);
            if (blocked == null) {
                blocked = new BlockedMe();
                blocked.accountId = account.accountId;
                blocked.ignored = false;
                Log.d("Service", "adding blocked " + userInfo.userId);
            }
            blocked.userId = userInfo.userId;
            blocked.date = new Date();
            blocked.username = userInfo.username;
            blocked.fullName = userInfo.fullName;
            blocked.profilePicture = userInfo.profilePicture;
            blocked.save();

            if (callback != null) {
                callback.onSuccess(null);
            }

        } else if (newStatus.equals(FOLLOWS_STATUS)) {
            Following following = UserDatabase.findFollowingByUserId(userInfo.userId);
            if (following == null) {
                following = new Following();
                following.accountId = account.accountId;
            }
            following.userId = userInfo.userId;
            following.date = new Date();
            following.lastChecked = new Date();
            following.privateUser = false;
            following.username = userInfo.username;
            following.fullName = userInfo.fullName;
            following.profilePicture = userInfo.profilePicture;
            following.save();

            if (UserDatabase.followingByUserId != null) {
                UserDatabase.followingByUserId.put(userInfo.userId, following);
            }
            removeBlockedBy(userInfo.userId);

            if (callback != null) {
                callback.onSuccess(null);
            }

        } else if (newStatus.equals(REQUESTED_STATUS)) {
            Following following = UserDatabase.findFollowingByUserId(userInfo.userId);
            if (following == null) {
                following = new Following();
                following.accountId = account.accountId;

            }
            following.userId = userInfo.userId;
            following.date = new Date();
            following.lastChecked = new Date();
            following.privateUser = true;
            following.username = userInfo.username;
            following.fullName = userInfo.fullName;
            following.profilePicture = userInfo.profilePicture;

            following.save();
            if (UserDatabase.followingByUserId != null) {
                UserDatabase.followingByUserId.put(userInfo.userId, following);
            }
            removeBlockedBy(userInfo.userId);

            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (newStatus.equals(STATUS_NONE_VALUE)) {
            Following following = UserDatabase.findFollowingByUserId(userInfo.userId);
            if (following != null) {
                following.delete();
                if (UserDatabase.followingByUserId != null) {
                    UserDatabase.followingByUserId.remove(userInfo.userId);
                }

            }
            removeBlockedBy(userInfo.userId);

            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onFailure(0, "status not found");
            }
        }
    }


    /**
     * Both save methods finish their database work before they return a completed task, so the
     * continuations only order the logs and the final callback. An exception in either save
     * escapes instead, and callback is not called.
     */
    protected void saveUsers(final ResultCallback callback) {
        Log.d("Service", "Saving users");

        saveFollowers().continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Log.d("Service", "saved followers");

                saveFollowing().continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        Log.d("Service", "saved following");

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                        return null;
                    }
                });
                return null;
            }
        });

    }

    /**
     * Merges newFollowers into the stored followers in one transaction, which an exception ends
     * unsaved before it is thrown on. Requires newFollowers, fetchedFollowerIds and usersToCheck
     * to be set.
     */
    public Task saveFollowers() {
        Log.d("Service", "Saving followers");

        // setResult only runs after the transaction has ended. If an exception is thrown, no task
        // is returned.
        final TaskCompletionSource completionSource = Task.create();

        ActiveAndroid.beginTransaction();
        try {
            List<Account> existingFollowerList = UserDatabase.listFollowers();

            Map<String, Follower> followerMap = new HashMap<>();
            for (Account account : existingFollowerList) {
                // A UserId seen again causes that extra row to be deleted.
                if (!followerMap.containsKey(account.userId)) {
                    followerMap.put(account.userId, (Follower) account);

                } else {
                    try {
                        account.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d("Service", "got " + followerMap.size() + " existing followers");
            Log.d("Service", "got " + this.newFollowers.size() + " new followers");


            // Used to delete the unfollower record of a user who follows again. If a UserId
            // appears twice, the later row replaces the earlier one in the map.
            List<Account> existingUnfollowerList = UserDatabase.listUnfollowers();

            Map<String, Unfollower> unfollowerMap = new HashMap<>();
            for (Account account : existingUnfollowerList) {
                unfollowerMap.put(account.userId, (Unfollower) account);
            }

            // The count includes duplicate rows, since they are deleted but stay in this list. Any
            // stored row at all means this is not a first run.
            if (existingFollowerList.size() == 0) {
                firstRun = true;
            } else {
                firstRun = false;
            }

            Log.d("Service", "got " + existingUnfollowerList.size() + " existing unfollowers");

            // New userIds are inserted. Known ones are saved only when username, fullName or
            // profilePicture has changed.
            for (Follower newFollower : (ArrayList<Follower>) this.newFollowers) {
                Follower follower = followerMap.get(newFollower.userId);
                if (follower == null) {
                    Log.d("Service", "adding new follower " + newFollower.userId);
                    follower = new Follower();
                    follower.accountId = this.account.accountId;
                    follower.userId = newFollower.userId;
                    follower.username = newFollower.username;
                    follower.fullName = newFollower.fullName;
                    follower.profilePicture = newFollower.profilePicture;

                    follower.date = new Date();
                    follower.lastChecked = new Date();
                    follower.ignored = false;

                    // On a first run every imported follower is stored as ignored with a null
                    // date. Later additions are not ignored and get the current date.
                    if (firstRun) {
                        follower.ignored = true;
                        follower.date = null;
                        Log.d("Service", "adding new follower (first run) " + newFollower.userId);
                    }

                    follower.save();
                    // A follower who was recorded as an unfollower loses that record, and any
                    // blocked-me entry is removed too.
                    Unfollower unfollower = unfollowerMap.get(newFollower.userId);
                    if (unfollower != null) {
                        unfollower.delete();
                    }

                    removeBlockedBy(newFollower.userId);

                } else {
                    Boolean updateRequired = false;
                    // A stored null counts as a change, so a field that is null on both sides is
                    // copied and saved again on every run.
                    if (!(follower.username != null && follower.username.equals(newFollower.username))) {
                        follower.username = newFollower.username;
                        updateRequired = true;
                    }
                    if (!(follower.fullName != null && follower.fullName.equals(newFollower.fullName))) {
                        follower.fullName = newFollower.fullName;
                        updateRequired = true;
                    }
                    if (!(follower.profilePicture != null && follower.profilePicture.equals(newFollower.profilePicture))) {
                        follower.profilePicture = newFollower.profilePicture;
                        updateRequired = true;
                    }
                    if (updateRequired) {
                        follower.save();
                    }
                }
            }

            // Every stored follower not in fetchedFollowerIds becomes an unfollower, created or
            // refreshed as not ignored with a new date. It is then queued in usersToCheck and
            // deleted. Example: with 10 stored and 8 of them fetched again, 2 unfollowers result.
            for (Account existing : existingFollowerList) {
                if (!fetchedFollowerIds.contains(existing.userId)) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.userId = existing.userId;
                    userInfo.username = existing.username;
                    userInfo.fullName = existing.fullName;
                    userInfo.profilePicture = existing.profilePicture;
                    usersToCheck.add(userInfo);


                    // Uses UserDatabase rather than unfollowerMap, so it also finds unfollowers
                    // created earlier in this loop for a duplicate row.
                    Unfollower unfollower = UserDatabase.findUnfollowerByUserId(existing.userId);

                    if (unfollower == null) {
                        unfollower = new Unfollower();
                        unfollower.accountId = this.account.accountId;
                        unfollower.userId = existing.userId;
                        unfollower.username = existing.username;
                        unfollower.fullName = existing.fullName;
                        unfollower.profilePicture = existing.profilePicture;
                        unfollower.ignored = false;
                        unfollower.date = new Date();
                        unfollower.lastChecked = new Date();
                        unfollower.save();


                    } else {
                        unfollower.username = existing.username;
                        unfollower.fullName = existing.fullName;
                        unfollower.profilePicture = existing.profilePicture;
                        unfollower.ignored = false;
                        unfollower.date = new Date();
                        unfollower.lastChecked = new Date();
                        unfollower.save();
                    }
                    existing.delete();
                }
            }


            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        completionSource.setResult(null);

        return completionSource.getTask();
    }

    /**
     * Merges newFollowing into the stored public following in one transaction, ended the same way
     * as in saveFollowers. Requires newFollowing, fetchedFollowingIds and usersToCheck to be set.
     */
    public Task saveFollowing() {
        Log.d("BaseService", "Saving following");

        final TaskCompletionSource completionSource = Task.create();

        ActiveAndroid.beginTransaction();
        try {
            // Only public following rows are listed, so private entries are not merged or removed
            // here.
            List<Account> existingFollowing = UserDatabase.listPublicFollowing();

            Map<String, Following> existingFollowingMap = new HashMap<>();

            for (Account acc : existingFollowing) {
                // Rows with a null userId are deleted along with duplicates.
                if (acc.userId != null && !existingFollowingMap.containsKey(acc.userId)) {
                    existingFollowingMap.put(acc.userId, (Following) acc);

                } else {

                    try {
                        acc.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            // An exception in the merge is printed and ignored. Rows saved before it are kept, and
            // the removal pass and the commit still run.
            try {
                for (Following newFollowing : (ArrayList<Following>) this.newFollowing) {
                    Following following = existingFollowingMap.get(newFollowing.userId);
                    if (following == null) {
                        following = new Following();
                        following.accountId = this.account.accountId;
                        following.userId = newFollowing.userId;
                        following.username = newFollowing.username;
                        following.fullName = newFollowing.fullName;
                        following.profilePicture = newFollowing.profilePicture;
                        following.date = new Date();
                        following.lastChecked = new Date();
                        following.privateUser = false;
                        following.save();

                        removeBlockedBy(newFollowing.userId);
                    } else {
                        Boolean updateRequired = false;
                        // A user stored as private, or requested, who is now in the fetched list
                        // becomes public.
                        if (following.privateUser) {
                            following.privateUser = false;
                            updateRequired = true;
                        }
                        if (!(following.username != null && following.username.equals(newFollowing.username))) {
                            following.username = newFollowing.username;
                            updateRequired = true;
                        }
                        if (!(following.fullName != null && following.fullName.equals(newFollowing.fullName))) {
                            following.fullName = newFollowing.fullName;
                            updateRequired = true;
                        }
                        if (!(following.profilePicture != null && following.profilePicture.equals(newFollowing.profilePicture))) {
                            following.profilePicture = newFollowing.profilePicture;
                            updateRequired = true;
                        }
                        if (updateRequired) {
                            Log.d("BaseService", "updated following " + following.userId);
                            following.save();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only public entries missing from fetchedFollowingIds are queued and deleted. Private,
            // requested ones stay stored.
            for (Account existing : existingFollowing) {
                if (!fetchedFollowingIds.contains(existing.userId)) {
                    if (!((Following) existing).privateUser) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.userId = existing.userId;
                        userInfo.username = existing.username;
                        userInfo.fullName = existing.fullName;
                        userInfo.profilePicture = existing.profilePicture;
                        usersToCheck.add(userInfo);
                        // No unfollower record is made for dropped following.
                        existing.delete();

                    }
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        completionSource.setResult(null);

        return completionSource.getTask();
    }


    // drops the stored blocked-me entry of the given user, also from the cache
    public void removeBlockedBy(String userId) {
        // The blocked-me map is reloaded from UserDatabase on every call. Any error is printed and
        // ignored, so callers carry on.
        try {
            Log.d("BaseService", "removing old blocked me " + userId);
            Map loadedBlockedMeMap = UserDatabase.loadBlockedMeMap();
            BlockedMe blockedMe = (BlockedMe) loadedBlockedMeMap.get(userId);

            if (blockedMe != null) {
                if (UserDatabase.blockedMeByUserId != null) {
                    UserDatabase.blockedMeByUserId.remove(blockedMe.userId);
                }
                blockedMe.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog methods cast context to Activity, so a context that is not an Activity makes them
     * fail silently.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setServiceListener(UserCallback listener) {
        this.serviceListener = listener;
    }

    public void setProfileListener(ProfileListener listener) {
        this.profileListener = listener;
    }

}
