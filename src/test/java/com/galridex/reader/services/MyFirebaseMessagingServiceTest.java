package com.galridex.reader.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galridex.reader.ReaderTestBase;
import com.galridex.reader.activity.CourseTocActivity2;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyFirebaseMessagingServiceTest extends ReaderTestBase {
    private MyFirebaseMessagingService service;

    @Before
    public void startService() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void coursePlayerMessageIsStoredCountedAndPosted() throws Exception {
        signIn("{}");
        RemoteMessage message = new RemoteMessage.Builder("reader@fcm.googleapis.com")
                .addData("title", "New lesson").addData("message", "Lesson 5 is out").addData("category", "COURSE_PLAYER")
                .addData("link", "https://demo.example/courses/c1/take#high=it5").build();
        // Firebase delivers messages off the main thread; the cover is fetched there.
        Thread delivery = new Thread(() -> service.onMessageReceived(message));
        delivery.start();
        waitFor(() -> !delivery.isAlive());

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("reader.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor stored = db.rawQuery("SELECT data FROM notifications", null)) {
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals("c1", new JSONObject(stored.getString(0)).getString("courseId"));
        }
        assertEquals(1, app.getSharedPreferences("reader_session", Context.MODE_PRIVATE).getInt("notificationCount", 0));
        assertNotNull(api.last("courses/c1/cover"));

        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("New lesson", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lesson 5 is out", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent player = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(CourseTocActivity2.class.getName(), player.getComponent().getClassName());
        assertEquals("c1", player.getStringExtra("COURSE_ID"));
        assertEquals("it5", player.getStringExtra("ITEMS_ADDED"));
    }

    @Test
    public void emptyMessageStoresAndPostsNothing() {
        service.onMessageReceived(new RemoteMessage.Builder("reader@fcm.googleapis.com").build());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(!app.getDatabasePath("reader.db").exists());
    }

    @Test
    public void refreshedTokenIsSavedOnlyWhenTheServerAcceptsIt() {
        service.onNewToken("push-2");
        shadowOf(getMainLooper()).idle();
        assertEquals("push-2", prefs.getFcmPushToken());
        assertEquals("ANDROID", api.last("fcm/token").params.get("platform"));

        service.onNewToken("");
        shadowOf(getMainLooper()).idle();
        assertEquals("", api.last("fcm/token").params.get("token"));
        assertEquals("push-2", prefs.getFcmPushToken());
    }
}
