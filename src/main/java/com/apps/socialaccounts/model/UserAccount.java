package com.apps.socialaccounts.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * One row per signed-in account, with its tokens and cached stats. Stats are plain ints that
 * default to 0 and are not recomputed here. Active is a Boolean, so it can be null as well as true
 * or false.
 */
@Table(name = "UserAccounts")
public class UserAccount  extends Model {
    /**
     * Name of the user account
     */
    @Column(name = "Username")
    public String username;

    /**
     * Full name
     */
    @Column(name = "FullName")
    public String fullName;

    /**
     * Id of the user account
     */
    @Column(name = "AccountId", index = true)
    public String accountId;

    /**
     * User Id
     */
    @Column(name = "UserId", index = true)
    public String userId;

    /**
     * URL of profile picture
     */
    @Column(name = "ProfilePicture")
    public String profilePicture;

    /**
     * Access, CSRF and API tokens
     */
    @Column(name = "AccessToken")
    public String accessToken;
    /**
     * Each token has its own column; null means that token is not set.
     */
    @Column(name = "CSRFToken")
    public String csrfToken;
    @Column(name = "APIToken")
    public String apiToken;

    /**
     * URL of photo for this user's media
     */
    @Column(name = "MediaPhotoURL")
    public String mediaPhotoUrl;

    /**
     * Date last updated
     */
    @Column(name = "LastUpdated")
    public Date lastUpdated;

    /**
     * Whether this is the active profile
     */
    @Column(name = "Active")
    public Boolean active;

    //region Stats

    /**
     * Number of these users that are following you
     */
    @Column(name = "FollowersCount")
    public int followersCount = 0;

    /**
     * Number of following
     */
    @Column(name = "FollowingCount")
    public int followingCount = 0;

    /**
     * Number of new followers. Follower that was added to the Followers list
     * and not marked as ignored
     */
    @Column(name = "NewFollowersCount")
    public int newFollowersCount = 0;

    /**
     * Number of new unfollowers. User that was removed from the Followers list
     * and not marked as ignored
     */
    @Column(name = "NewUnfollowersCount")
    public int newUnfollowersCount = 0;

    /**
     * Number of users in the Following list which is not on the Followers list
     */
    @Column(name = "ThemNotFollowingBackCount")
    public int themNotFollowingBackCount = 0;

    /**
     * Number of users in the Followers list that is not in the Following list
     */
    @Column(name = "ImNotFollowingBackCount")
    public int imNotFollowingBackCount = 0;

    /**
     * Number of users who blocked you
     */
    @Column(name = "BlockedMeCount")
    public int blockedMeCount = 0;

    /**
     * Number of media items
     */
    @Column(name = "MediaCount")
    public int mediaCount = 0;

    //endregion
}
