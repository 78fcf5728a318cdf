package com.apps.socialaccounts.state;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The service's settings, kept in the app's shared preferences under FollowService's keys.
 */
public class Preferences {

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences("ServiceSettings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
