package com.apps.socialaccounts.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Account extends Model {
    /**
     * Id of the user belonging to this account
     */
    @Column(name = "UserId", index = true)
    public String userId;

    /**
     * Id of the account these entities belong to
     */
    @Column(name = "AccountId", index = true)
    public String accountId;


    @Column(name = "Username")
    public String username;

    @Column(name = "FullName")
    public String fullName;

    /**
     * URL of profile picture
     */
    @Column(name = "ProfilePicture")
    public String profilePicture;

}
