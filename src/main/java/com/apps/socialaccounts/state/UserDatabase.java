/*
 * Static data-access layer over the ActiveAndroid SQLite tables that hold the user's social lists.
 * Counts use raw SQL through ActiveAndroid.getDatabase(), and lists use ActiveAndroid Select
 * queries. The not-following-back results compare Followers against the public rows of Following
 * by user id. Id lists and user maps are cached in the static fields on first load and reused by
 * later calls. The ignoreAll methods mark rows as seen, so the count and list methods for new rows
 * stop returning them.
 */
package com.apps.socialaccounts.state;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.apps.socialaccounts.model.Account;
import com.apps.socialaccounts.model.ActionRequest;
import com.apps.socialaccounts.model.BlockedMe;
import com.apps.socialaccounts.model.Follower;
import com.apps.socialaccounts.model.Following;
import com.apps.socialaccounts.model.Like;
import com.apps.socialaccounts.model.MediaItem;
import com.apps.socialaccounts.model.Unfollower;
import com.apps.socialaccounts.model.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserDatabase {
    /**
     * Caches filled by loadFollowingMap and loadBlockedMeMap and keyed by userId; they are built
     * only while the field is null.
     */
    public static HashMap followingByUserId;
    public static HashMap blockedMeByUserId;

    /**
     * Cached id lists, reloaded only when null or empty. The load methods return these instances
     * directly, so callers that change a list copy it first.
     */
    public static ArrayList publicFollowingUserIds;
    public static ArrayList followerUserIds;

    /**
     * Each delete has its own try, so one failing table does not stop the rest; errors are dropped
     * silently. The static caches above keep whatever they held.
     */
    public static void deleteAllTables() {

        //deletes all rows from every table
        try {
            new Delete().from(UserAccount.class).execute();
        } catch (Exception e) {
        }

        try {
            new Delete().from(Follower.class).execute();
        } catch (Exception e) {
        }

        try {
            new Delete().from(Following.class).execute();
        } catch (Exception e) {
        }

        try {
            new Delete().from(BlockedMe.class).execute();
        } catch (Exception e) {
        }

        try {
            new Delete().from(Like.class).execute();
        } catch (Exception e) {
        }

        try {
            new Delete().from(MediaItem.class).execute();
        } catch (Exception e) {
        }

        try {
            new Delete().from(Unfollower.class).execute();
        } catch (Exception e) {
        }

        try {
            new Delete().from(ActionRequest.class).execute();
        } catch (Exception e) {
        }
    }

    public static void ignoreAllFollowers() {
        ContentValues values = new ContentValues();
        values.put("Ignored", "1");
        // A null where clause updates every row, so countNewFollowers returns 0 and
        // listNewFollowers returns an empty list until rows with Ignored 0 are stored again.
        ActiveAndroid.getDatabase().update("Followers", values, null, null);
    }

    public static void ignoreAllUnfollowers() {
        ContentValues values = new ContentValues();
        values.put("Ignored", "1");
        ActiveAndroid.getDatabase().update("Unfollowers", values, null, null);
    }

    public static void ignoreAllBlockedMe() {
        ContentValues values = new ContentValues();
        values.put("Ignored", "1");
        ActiveAndroid.getDatabase().update("BlocksMe", values, null, null);
    }

    public static int countNewFollowers() {
        Cursor c = ActiveAndroid.getDatabase()
                .rawQuery("SELECT COUNT(*) FROM Followers WHERE Ignored == 0",
                        null);
        // COUNT(*) always yields exactly one row, so moveToFirst cannot land on an empty cursor.
        // An empty table gives 0, and rows whose Ignored is null are not counted.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public static int countNewUnfollowers() {
        Cursor c = ActiveAndroid.getDatabase()
                .rawQuery("SELECT COUNT(*) FROM Unfollowers WHERE Ignored == 0",
                        null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public static int countFollowers() {
        Cursor c = ActiveAndroid.getDatabase()
                .rawQuery("SELECT COUNT(*) FROM Followers", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public static int countPublicFollowing() {
        Cursor c = ActiveAndroid.getDatabase()
                .rawQuery("SELECT COUNT(*) FROM Following WHERE PrivateUser == 0",
                        null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public static int countThemNotFollowingBack() {
        ArrayList followerUserIds = loadFollowerUserIds();
        ArrayList publicFollowingUserIds = new ArrayList(loadPublicFollowingUserIds());
        // The public following list is copied because removeAll would otherwise change the cached
        // list; removeAll drops every matching id. Example: following [a, b, c] and followers [b]
        // leave [a, c], so the result is 2.
        publicFollowingUserIds.removeAll(followerUserIds);
        return publicFollowingUserIds.size();
    }

    public static int countImNotFollowingBack() {
        ArrayList followerUserIds = new ArrayList(loadFollowerUserIds());
        ArrayList publicFollowingUserIds = loadPublicFollowingUserIds();
        // Mirror of countThemNotFollowingBack, and only the follower list is copied. Example:
        // followers [a, b] and public following [b, c] leave [a], so the result is 1.
        followerUserIds.removeAll(publicFollowingUserIds);

        return followerUserIds.size();
    }

    public static int countNewBlockedMe() {
        Cursor c = ActiveAndroid.getDatabase()
                .rawQuery("SELECT COUNT(*) FROM BlocksMe WHERE Ignored == 0",
                        null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public static HashMap loadUsersByType(UserListType type) {
        // Keyed by userId, so a later row with the same id replaces the earlier one, and the
        // list's Date ordering is lost. A null or unmatched type returns an empty map.
        HashMap dataHashMap = new HashMap();

        if (type == UserListType.FOLLOWERS) {
            List users = UserDatabase.listFollowers();
            Log.d("", "loading " + users.size() + " users");
            for (Account user : (List<Account>) users) {
                dataHashMap.put(user.userId, user);
            }
        } else if (type == UserListType.FOLLOWING) {
            List users = listPublicFollowing();
            for (Account user : (List<Account>) users) {
                dataHashMap.put(user.userId, user);
            }
        } else if (type == UserListType.NEW_FOLLOWERS) {
            List users = listNewFollowers();
            for (Account user : (List<Account>) users) {
                dataHashMap.put(user.userId, user);
            }
        } else if (type == UserListType.NEW_UNFOLLOWERS) {
            List users = listNewUnfollowers();
            for (Account user : (List<Account>) users) {
                dataHashMap.put(user.userId, user);
            }
        } else if (type == UserListType.THEY_NOT_FOLLOWING_BACK) {
            List users = listThemNotFollowingBack();
            for (Account user : (List<Account>) users) {
                dataHashMap.put(user.userId, user);
            }
        } else if (type == UserListType.IM_NOT_FOLLOWING_BACK) {
            List users = listImNotFollowingBack();
            for (Account user : (List<Account>) users) {
                dataHashMap.put(user.userId, user);
            }
        } else if (type == UserListType.BLOCKED_ME) {
            List users = listBlockedMe();
            for (Account user : (List<Account>) users) {
                dataHashMap.put(user.userId, user);
            }
        }

        return dataHashMap;
    }

    public static List listNewFollowers() {
        // Newest first by the Date column, and only rows not yet ignored.
        return new Select().from(Follower.class)
                .where("Ignored == 0")
                .orderBy("Date DESC").execute();
    }

    public static List listNewUnfollowers() {
        return new Select().from(Unfollower.class)
                .where("Ignored == 0")
                .orderBy("Date DESC").execute();
    }

    public static List listPublicFollowing() {
        return new Select().from(Following.class)
                .where("PrivateUser == 0").execute();
    }

    public static List listFollowers() {
        return new Select().from(Follower.class).execute();
    }

    public static List listUnfollowers() {
        return new Select().from(Unfollower.class).execute();
    }

    public static List listThemNotFollowingBack() {
        ArrayList followerUserIds = loadFollowerUserIds();
        // Unlike countThemNotFollowingBack, this does not filter Following on PrivateUser. With no
        // follower ids the list is empty, and SQLite's NOT IN () keeps every row; a NULL in the
        // list makes NOT IN match no row.
        return new Select().from(Following.class)
                .where("UserId NOT IN (" + joinQuoted(followerUserIds) + ")")
                .execute();
    }

    public static List listImNotFollowingBack() {
        ArrayList publicFollowingUserIds = loadPublicFollowingUserIds();

        // Returns Follower rows whose UserId is not among the cached public following ids; the
        // same empty and NULL rules as listThemNotFollowingBack apply.
        return new Select().from(Follower.class)
                .where("UserId NOT IN (" + joinQuoted(publicFollowingUserIds) + ")")
                .execute();
    }

    /**
     * Builds the SQL IN list by quoting each id with sqlEscapeString, which wraps it in single
     * quotes and doubles inner quotes; null is written as NULL. Example: [a, O'k, null] gives
     * 'a','O''k',NULL.
     */
    private static String joinQuoted(List ids) {
        List<String> quoted = new ArrayList<String>();
        for (Object id : ids) {
            quoted.add(id == null ? "NULL" : DatabaseUtils.sqlEscapeString(id.toString()));
        }
        return TextUtils.join(",", quoted);
    }

    public static List listBlockedMe() {
        return new Select().from(BlockedMe.class).where("Ignored == 0").orderBy("Date DESC").execute();
    }


    protected static ArrayList loadFollowerUserIds() {
        if (followerUserIds == null || followerUserIds.isEmpty()) {
            // Selects only Id and userId, so the other fields of these Follower objects stay
            // unset. An empty table leaves the list empty, and the query runs again on the next
            // call.
            List followers = new Select("Id, userId").from(Follower.class).execute();
            followerUserIds = new ArrayList();
            for (Follower follower : (List<Follower>) followers) {
                followerUserIds.add(follower.userId);
            }
        }
        return followerUserIds;
    }


    protected static ArrayList loadPublicFollowingUserIds() {
        if (publicFollowingUserIds == null || publicFollowingUserIds.isEmpty()) {
            // Same caching as loadFollowerUserIds, limited to rows with PrivateUser 0.
            List following = new Select("Id, userId").from(Following.class).where("PrivateUser == 0").execute();
            publicFollowingUserIds = new ArrayList();

            for (Following user : (List<Following>) following) {
                publicFollowingUserIds.add(user.userId);
            }
        }
        return publicFollowingUserIds;
    }

    public static HashMap loadFollowingMap() {
        // Unlike the id lists, an empty map still counts as loaded, and private rows are included.
        if (followingByUserId == null) {
            List following = new Select().from(Following.class).execute();
            followingByUserId = new HashMap();
            for (Following user : (List<Following>) following) {
                followingByUserId.put(user.userId, user);
            }
        }
        return followingByUserId;
    }

    public static HashMap loadBlockedMeMap() {
        // Holds every BlocksMe row, ignored or not, loaded while the field is null.
        if (blockedMeByUserId == null) {
            List blockedMes = new Select().from(BlockedMe.class).execute();
            blockedMeByUserId = new HashMap();
            for (BlockedMe blockedMe : (List<BlockedMe>) blockedMes) {
                blockedMeByUserId.put(blockedMe.userId, blockedMe);
            }
        }
        return blockedMeByUserId;
    }

    public static Unfollower findUnfollowerByUserId(String userId) {
        // executeSingle returns the first match, or null when there is none; == and = compare the
        // same way in SQLite.
        return new Select().from(Unfollower.class).where("UserId == ?", userId).executeSingle();
    }

    public static Following findFollowingByUserId(String userId) {
        return new Select().from(Following.class).where("UserId = ?", userId).executeSingle();
    }

    public static BlockedMe findBlockedMeByUserId(String userId) {
        return new Select().from(BlockedMe.class).where("UserId = ?", userId).executeSingle();
    }
}
