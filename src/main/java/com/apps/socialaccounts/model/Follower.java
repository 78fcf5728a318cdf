/*
 * Row of the Followers table for one account following the user.
 */
package com.apps.socialaccounts.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Followers")
public class Follower extends Account {

    /**
     * Date created
     */
    @Column(name = "Date")
    public Date date;

    /**
     * Last time this user was checked
     */
    @Column(name = "LastChecked")
    public Date lastChecked;

    /**
     * Only rows with 0 are new followers, and a null value is not counted as new;
     * ignoreAllFollowers sets every row to 1.
     */
    @Column(name = "Ignored", index = true)
    public Boolean ignored;


}
