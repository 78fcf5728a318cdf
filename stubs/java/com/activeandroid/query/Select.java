package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid, which no registry serves: starts a SELECT of all columns, or of the
 * given ones.
 */
public final class Select {

    private final String columns;

    public Select() {
        this("*");
    }

    public Select(String columns) {
        this.columns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, "SELECT " + columns + " FROM ");
    }
}
