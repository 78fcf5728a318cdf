/*
 * Plain holder of basic profile fields that is not persisted; every field is null by default.
 */
package com.apps.socialaccounts.model;

public class UserInfo {

    public String userId = null;

    public String username = null;

    public String fullName = null;

    public String profilePicture = null;

}
