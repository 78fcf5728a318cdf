/*
 * Row of the BlocksMe table for an account that blocked the user, with the Account fields.
 */
package com.apps.socialaccounts.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "BlocksMe")
public class BlockedMe extends Account {

    /**
     * Date created
     */
    @Column(name = "Date")
    public Date date;

    /**
     * Only 0 counts as new; ignoreAllBlockedMe sets 1 on every row.
     */
    @Column(name = "Ignored", index = true)
    public Boolean ignored;

}
