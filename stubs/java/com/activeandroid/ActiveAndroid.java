package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;

/**
 * Stand-in for ActiveAndroid, which no registry serves: one SQLite database holding a table per
 * Model class, with an Id key and a column per @Column field, inherited ones included.
 */
public final class ActiveAndroid {

    private static Context applicationContext;
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates the tables and indexes of the given classes that are missing.
     */
    @SafeVarargs
    public static synchronized void initialize(Context context, final Class<? extends Model>... models) {
        // A new activity of the same application keeps the open database.
        if (helper == null || applicationContext != context.getApplicationContext()) {
            if (helper != null) {
                helper.close();
            }
            applicationContext = context.getApplicationContext();
            helper = new SQLiteOpenHelper(applicationContext, "Application.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Class<? extends Model> model : models) {
            String table = tableName(model);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                    + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            // String is TEXT; int, Boolean and Date (milliseconds) are INTEGER.
            for (Field field : Model.columnFields(model)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name())
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
            for (Field field : Model.columnFields(model)) {
                Column column = field.getAnnotation(Column.class);
                if (column.index()) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column.name()
                            + " ON " + table + " (" + column.name() + ")");
                }
            }
        }
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static String tableName(Class<?> model) {
        return model.getAnnotation(Table.class).name();
    }
}
