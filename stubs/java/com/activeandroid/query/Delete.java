package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid, which no registry serves: starts a DELETE.
 */
public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, "DELETE FROM ");
    }
}
