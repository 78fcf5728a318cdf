/*
 * Row of the Following table for one account the user follows.
 */
package com.apps.socialaccounts.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Following")
public class Following extends Account  {

    /**
     * Date created
     */
    @Column(name = "Date")
    public Date date;

    /**
     * The public following list and its counts use only rows where this is 0.
     */
    @Column(name = "PrivateUser")
    public Boolean privateUser;

    /**
     * Last time this user was checked
     */
    @Column(name = "LastChecked")
    public Date lastChecked;
}
