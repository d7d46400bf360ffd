/*
 * Each push message is kept as one JSON text in a single table whose ids only grow. Both static
 * entry points open their own helper and close it when they finish, so callers never hold a
 * database. Reads come back in pages of NOTIFICATION_PAGE_SIZE rows, newest first, and each row is
 * wrapped in a NotificationEntity.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galridex.reader.entities.NotificationEntity;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's SQLite store: the received push messages, each kept as its JSON record.
 */
public class GalridexDbUtility extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "reader.db";
    private static final String NOTIFICATION_TABLE = "notifications";
    /**
     * Public so that NotificationActivity steps its offset by the same amount the query uses as
     * its LIMIT.
     */
    public static final int NOTIFICATION_PAGE_SIZE = 12;

    private GalridexDbUtility(Context context) {
        // Using the application context keeps the helper from holding on to an activity. Version 1
        // is the schema that onCreate builds.
        super(context.getApplicationContext(), DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids growing, so ordering by _id descending lists the newest messages
        // first.
        db.execSQL("CREATE TABLE " + NOTIFICATION_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores one message record and returns its row id, or -1 when it could not be stored.
     */
    public static long saveDataInNotificationTable(Context context, String json) {
        ContentValues values = new ContentValues();
        values.put("data", json);
        // A fresh helper is opened for each call and closed at the end, so no connection stays
        // open between calls.
        try (GalridexDbUtility helper = new GalridexDbUtility(context)) {
            return helper.getWritableDatabase().insert(NOTIFICATION_TABLE, null, values);
        }
    }

    /**
     * One page of stored notifications, newest first, after skipping the first skipCount.
     */
    public static ArrayList<NotificationEntity> getNotifications(Context context, int skipCount) {
        ArrayList<NotificationEntity> notifications = new ArrayList<>();
        // Try-with-resources closes in reverse order, so the cursor is closed before its helper.
        try (GalridexDbUtility helper = new GalridexDbUtility(context);
             Cursor cursor = helper.getReadableDatabase().rawQuery(
                     "SELECT data FROM " + NOTIFICATION_TABLE + " ORDER BY _id DESC LIMIT ? OFFSET ?",
                     new String[]{String.valueOf(NOTIFICATION_PAGE_SIZE), String.valueOf(skipCount)})) {
            while (cursor.moveToNext()) {
                try {
                    // A record that is not valid JSON is skipped but still takes one LIMIT slot,
                    // so a page can hold fewer than 12 entries. For example, skipCount 24 reads
                    // the 25th to 36th newest rows.
                    notifications.add(new NotificationEntity(new JSONObject(cursor.getString(0))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return notifications;
    }
}
