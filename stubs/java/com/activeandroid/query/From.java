package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActiveAndroid, which no registry serves: the rest of a SELECT or DELETE, run on the
 * database with its arguments bound.
 */
public final class From {

    private final Class<? extends Model> table;
    private final StringBuilder sql;
    private String[] arguments = null;

    From(Class<? extends Model> table, String start) {
        this.table = table;
        this.sql = new StringBuilder(start).append(ActiveAndroid.tableName(table));
    }

    public From where(String clause) {
        sql.append(" WHERE ").append(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = String.valueOf(args[i]);
        }
        return where(clause);
    }

    public From orderBy(String orderBy) {
        sql.append(" ORDER BY ").append(orderBy);
        return this;
    }

    public From limit(int limit) {
        sql.append(" LIMIT ").append(limit);
        return this;
    }

    /** Rows of a SELECT as model objects; a DELETE runs and gives an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> rows = new ArrayList<>();
        if (sql.charAt(0) == 'D') {
            ActiveAndroid.getDatabase().execSQL(sql.toString(), arguments == null ? new Object[0] : arguments);
            return rows;
        }
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), arguments)) {
            while (cursor.moveToNext()) {
                T row = (T) table.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** The first row, or null when there is none. */
    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
