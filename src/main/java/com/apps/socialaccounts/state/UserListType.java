/*
 * Kinds of user list that UserDatabase.loadUsersByType can build, each carrying a fixed code from
 * 1 to 7.
 */
package com.apps.socialaccounts.state;

public enum UserListType {
    FOLLOWERS(1),
    FOLLOWING(2),
    NEW_FOLLOWERS(3),
    NEW_UNFOLLOWERS(4),
    THEY_NOT_FOLLOWING_BACK(5),
    IM_NOT_FOLLOWING_BACK(6),
    BLOCKED_ME(7);

    private int value;

    UserListType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the values in order by code: 3 gives NEW_FOLLOWERS, and 0 or 8 gives null.
     */
    public static UserListType fromValue(int value) {
        for (UserListType val : UserListType.values()) {
            if (val.getValue() == value) {
                return val;
            }
        }

        return null;
    }

}
