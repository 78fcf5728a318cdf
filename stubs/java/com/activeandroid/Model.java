/*
 * Maps an object to one table row: save writes the @Column fields, inherited ones included, as an
 * insert or an update keyed by Id, and loadFromCursor reads them back.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for ActiveAndroid, which no registry serves: a row of the table named by the
 * subclass's @Table, saved and loaded through its @Column fields.
 */
public abstract class Model {

    private Long id = null;

    public final Long getId() {
        return id;
    }

    /** Inserts the row on the first save and updates it afterwards; returns its Id. */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (id == null) {
            id = ActiveAndroid.getDatabase().insert(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[]{id.toString()});
        }
        return id;
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(ActiveAndroid.tableName(getClass()), "Id = ?",
                new String[]{String.valueOf(id)});
    }

    /** Fills the fields whose column the cursor holds; column names match regardless of case. */
    public final void loadFromCursor(Cursor cursor) throws IllegalAccessException {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (name.equalsIgnoreCase("Id")) {
                id = cursor.getLong(i);
                continue;
            }
            for (Field field : columnFields(getClass())) {
                if (!field.getAnnotation(Column.class).name().equalsIgnoreCase(name)) {
                    continue;
                }
                // Only int, Boolean and Date fields are converted here, and any other type is
                // given the column as a String; ActiveAndroid converts Long, Integer and other
                // types through its serializers.
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(this, cursor.getInt(i));
                } else if (cursor.isNull(i)) {
                    field.set(this, null);
                } else if (type == Boolean.class) {
                    field.set(this, cursor.getInt(i) != 0);
                } else if (type == Date.class) {
                    field.set(this, new Date(cursor.getLong(i)));
                } else {
                    field.set(this, cursor.getString(i));
                }
            }
        }
    }

    /** The @Column fields of the class and of its superclasses up to Model. */
    static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
