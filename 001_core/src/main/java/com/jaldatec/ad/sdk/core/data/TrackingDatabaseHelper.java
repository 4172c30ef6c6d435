/*
 * Keeps one SQLiteOpenHelper for schema version 1 of tracking_events.db and hands out its writable
 * database; the table is created on first open.
 */
package com.jaldatec.ad.sdk.core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The tracking_events table, where ad events wait until they are sent.
 */
public class TrackingDatabaseHelper extends SQLiteOpenHelper {

    private static TrackingDatabaseHelper instance;

    private final Context context;

    private TrackingDatabaseHelper(Context context) {
        super(context, "tracking_events.db", null, 1);
        this.context = context;
    }

    /**
     * The one writable database of the application.
     */
    public static synchronized SQLiteDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A helper built for another application context is replaced, so the database returned
        // always comes from the context passed in.
        if (instance == null || instance.context != appContext) {
            instance = new TrackingDatabaseHelper(appContext);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values rising and never reused, so ordering by _id gives
        // insertion order.
        db.execSQL("CREATE TABLE tracking_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ad_id INTEGER, action TEXT, created_at INTEGER, extras TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
