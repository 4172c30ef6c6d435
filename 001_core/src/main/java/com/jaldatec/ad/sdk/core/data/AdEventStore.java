/*
 * Maps AdEvent objects to rows of the tracking_events table. insertEvents writes a batch with
 * created_at as epoch milliseconds and extras as JSON text, and fromCursor rebuilds an event,
 * including its row id, from a query row.
 */
package com.jaldatec.ad.sdk.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * Writes ad events to tracking_events and reads them back.
 */
public final class AdEventStore {

    private AdEventStore() {
    }

    /**
     * Inserts the batch in one transaction: all rows or none.
     */
    public static void insertEvents(Context context, List<AdEvent> events) {
        SQLiteDatabase db = TrackingDatabaseHelper.getInstance(context);
        db.beginTransaction();
        try {
            for (AdEvent event : events) {
                ContentValues values = new ContentValues();
                values.put("ad_id", event.getAdId());
                values.put("action", event.getAction());
                values.put("created_at", event.getCreatedAt().getTime());
                values.put("extras", event.getExtras() == null ? null : event.getExtras().toString());
                // insertOrThrow makes a failed row throw, which skips setTransactionSuccessful, so
                // endTransaction rolls back every row of the batch.
                db.insertOrThrow("tracking_events", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The cursor must carry all five columns. A missing one throws IllegalArgumentException, and
     * stored extras that are not valid JSON throw JSONException.
     */
    public static AdEvent fromCursor(Cursor cursor) throws JSONException {
        AdEvent event = new AdEvent();
        event.internalId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        event.adId = cursor.getLong(cursor.getColumnIndexOrThrow("ad_id"));
        event.action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
        event.createdAt = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
        String extras = cursor.getString(cursor.getColumnIndexOrThrow("extras"));
        // A null column stays a null extras object.
        event.extras = extras == null ? null : new JSONObject(extras);
        return event;
    }
}
