/*
 * Drives MyFirebaseMessagingService with built RemoteMessages and checks what each message leaves
 * behind: a row in the notifications table of reader.db, a notificationCount in the reader_session
 * preferences, a cover request to the API, and a posted notification. That notification's tap
 * intent opens the screen matching the message's category and link. Intents are read back by
 * unwrapping each notification's content PendingIntent through Robolectric shadows. Token refresh
 * is checked against the API's answer.
 */
package com.galridex.reader.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galridex.reader.ReaderTestBase;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.PostDetailActivity;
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

    /** The intent that notification {@code id} opens when tapped. */
    private Intent opened(int id) {
        // Unwraps the notification's content PendingIntent, through its shadow, to the Intent it
        // would start.
        return shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();
    }

    /**
     * Delivers a message off the main thread, as Firebase does (the cover is fetched there), and
     * returns the intent of notification {@code id}.
     */
    private Intent deliver(int id, String... data) throws InterruptedException {
        RemoteMessage.Builder message = new RemoteMessage.Builder("reader@fcm.googleapis.com");
        // data alternates keys and values, so it must hold an even number of strings.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // Runs on its own thread, and the test waits for that thread to end so the posted
        // notification can be read afterwards.
        Thread delivery = new Thread(() -> service.onMessageReceived(message.build()));
        delivery.start();
        waitFor(() -> !delivery.isAlive());
        return opened(id);
    }

    @Test
    public void coursePlayerMessageIsStoredCountedAndPosted() throws Exception {
        signIn("{}");
        // The course id c1 comes from the link's path, and it5 from the part after high= in the
        // fragment.
        Intent player = deliver(1, "title", "New lesson", "message", "Lesson 5 is out", "category", "COURSE_PLAYER",
                "link", "https://demo.example/courses/c1/take#high=it5");

        // The stored row's JSON gains a courseId taken from the link.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("reader.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor stored = db.rawQuery("SELECT data FROM notifications", null)) {
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals("c1", new JSONObject(stored.getString(0)).getString("courseId"));
        }
        assertEquals(1, app.getSharedPreferences("reader_session", Context.MODE_PRIVATE).getInt("notificationCount", 0));
        assertNotNull(api.last("courses/c1/cover"));

        Notification posted = shadowOf(notifications()).getNotification(1);
        assertEquals("New lesson", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lesson 5 is out", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CourseTocActivity2.class.getName(), player.getComponent().getClassName());
        assertEquals("c1", player.getStringExtra("COURSE_ID"));
        assertEquals("it5", player.getStringExtra("ITEMS_ADDED"));
    }

    @Test
    public void courseAndPostIdsAreParsedFromEveryLinkForm() throws Exception {
        signIn("{}");
        // Each link form in turn: #high=42 sets ITEMS_ADDED, #in sets OPEN_ITEM, and a bare #
        // gives only the course id. A discussion link with a bare # still opens
        // PostDetailActivity.
        Intent lastItem = deliver(1, "category", "COURSE_PLAYER", "link", "https://demo.example/courses/c42/take#high=42");
        assertEquals("c42", lastItem.getStringExtra("COURSE_ID"));
        assertEquals("42", lastItem.getStringExtra("ITEMS_ADDED"));
        Intent item = deliver(2, "category", "COURSE_PLAYER", "link", "https://demo.example/courses/intro/take#in");
        assertEquals("intro", item.getStringExtra("COURSE_ID"));
        assertEquals("in", item.getStringExtra("OPEN_ITEM"));
        assertEquals("c1", deliver(3, "category", "COURSE_PLAYER", "link", "https://demo.example/courses/c1/take#").getStringExtra("COURSE_ID"));
        Intent post = deliver(4, "category", "DISCUSSION", "link", "https://demo.example/s/discussions#");
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
    }

    @Test
    public void eachNotificationOpensWithItsOwnMessage() throws Exception {
        // The first message uses subLink and the second a store link whose last segment is
        // chem-201. Reading notification 1 after the second is posted shows it kept its own
        // extras.
        deliver(1, "category", "COURSE", "subLink", "physics-101");
        Intent second = deliver(2, "category", "COURSE", "link", "https://demo.example/s/store/courses/chem-201");
        assertEquals("chem-201", second.getStringExtra("COURSE_WEB_URL"));
        assertEquals("physics-101", opened(1).getStringExtra("COURSE_WEB_URL"));
    }

    @Test
    public void emptyMessageStoresAndPostsNothing() {
        // A message with no data posts no notification and never creates the database file.
        service.onMessageReceived(new RemoteMessage.Builder("reader@fcm.googleapis.com").build());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(!app.getDatabasePath("reader.db").exists());
    }

    @Test
    public void refreshedTokenIsSavedOnlyWhenTheServerAcceptsIt() {
        // A new token is sent to fcm/token with platform ANDROID and saved once the API accepts
        // it; idling lets that answer be handled.
        service.onNewToken("push-2");
        shadowOf(getMainLooper()).idle();
        assertEquals("push-2", prefs.getFcmPushToken());
        assertEquals("ANDROID", api.last("fcm/token").params.get("platform"));

        // The API answers 400 to an empty token, so the saved token stays push-2 even though the
        // request was sent.
        service.onNewToken("");
        shadowOf(getMainLooper()).idle();
        assertEquals("", api.last("fcm/token").params.get("token"));
        assertEquals("push-2", prefs.getFcmPushToken());
    }
}
