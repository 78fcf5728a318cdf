/*
 * Empty persisted entity mapped to the ActionRequests table; deleteAllTables clears it.
 */
package com.apps.socialaccounts.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

@Table(name = "ActionRequests")
public class ActionRequest extends Model {

}
