/*
 * Empty persisted entity mapped to the Likes table.
 */
package com.apps.socialaccounts.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

@Table(name = "Likes")
public class Like extends Model {

}
