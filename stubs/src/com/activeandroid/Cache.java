// Stand-in for ActiveAndroid's Cache (see ActiveAndroid.java): the application context, the open
// database and the tables made so far.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class Cache {
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sTables = new HashSet<>();

    private Cache() {
    }

    static synchronized void initialize(Context context) {
        if (sHelper != null) {
            sHelper.close();
        }
        sContext = context.getApplicationContext();
        sTables.clear();
        sHelper = new SQLiteOpenHelper(sContext, "Application.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static Context getContext() {
        return sContext;
    }

    /** The database, with the table of type made when it is missing. */
    public static synchronized SQLiteDatabase openDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sTables.add(type)) {
            db.execSQL(TableInfo.of(type).createSql());
        }
        return db;
    }
}
