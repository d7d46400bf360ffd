/*
 * Push messages are fed straight into MyFirebaseMessagingService.onMessageReceived, and then
 * NotificationActivity is built and its RecyclerView is checked, so each test covers the path from
 * a received message to a listed row. The list puts the newest message first and pages twelve rows
 * at a time. Tapping a row starts a screen chosen by the message's category, and the test reads
 * that intent back from the application shadow.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ReaderTestBase;
import com.galridex.reader.adapters.NotificationAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Messages come in through the push service and are listed by the notification screen. */
public class NotificationActivityTest extends ReaderTestBase {
    private MyFirebaseMessagingService service;

    @Before
    public void startService() {
        // isLoading is static, so it outlives each adapter; clearing it stops a value left by an
        // earlier test from leaking into this one.
        NotificationAdapter.isLoading = false;
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Builds a data-only message; categories that need no target get an empty link.
     */
    private void receive(String title, String category, String link) {
        service.onMessageReceived(new RemoteMessage.Builder("reader@fcm.googleapis.com")
                .addData("title", title).addData("message", "Body of " + title)
                .addData("category", category).addData("link", link).build());
    }

    private RecyclerView openList() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        return activity.findViewById(R.id.notification_list);
    }

    /**
     * scrollToPosition only requests a layout; idling the main looper runs it, so the row at that
     * position is bound, and binding is what starts the next page load.
     */
    private void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listShowsTwelveAndLoadsTheNextPageWhenTheLastRowBinds() {
        for (int i = 1; i <= 25; i++) {
            receive("Notice " + i, "NOTIFICATION", "");
        }
        RecyclerView list = openList();
        assertEquals(12, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notification_text_view);
        // Notice 25 was received last, so it sits at position 0.
        assertEquals("Notice 25", title.getText().toString());

        // Binding row 11, the last of the first page, raises the count to 24. Row 23 adds the
        // single remaining message for 25. Row 24 finds nothing more, so the count stays the same
        // and isLoading ends false.
        scrollTo(list, 11);
        assertEquals(24, list.getAdapter().getItemCount());
        scrollTo(list, 23);
        assertEquals(25, list.getAdapter().getItemCount());
        scrollTo(list, 24);
        assertEquals(25, list.getAdapter().getItemCount());
        assertFalse(NotificationAdapter.isLoading);
    }

    @Test
    public void tappingARowOpensTheScreenForItsCategory() {
        receive("Wallet", "WALLET", "");
        receive("About", "LINK", "https://demo.example/s/pages/about");
        receive("Post", "DISCUSSION", "https://demo.example/s/discussions#p5");
        // Newest first: position 0 is Post (DISCUSSION), 1 is About (LINK) and 2 is Wallet.
        RecyclerView list = openList();

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent post = shadowOf(app).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        // The post id is the part of the link after '#', here p5.
        assertEquals("p5", post.getStringExtra("post_id"));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // A LINK row opens its page URL with ?mobile=true appended.
        assertEquals("https://demo.example/s/pages/about?mobile=true", page.getStringExtra("URL"));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowOpensTheCourseOrPostOfEachLinkForm() {
        signIn("{}");
        for (String link : new String[]{"/courses/c42/take#high=42", "/courses/intro/take#in", "/courses/c1/take#"}) {
            // These rows are written straight into the notification table, skipping the service,
            // so the course id each row opens must come from its link.
            GalridexDbUtility.saveDataInNotificationTable(app, "{\"category\":\"COURSE_PLAYER\",\"link\":\"https://demo.example" + link + "\"}");
        }
        receive("Post", "DISCUSSION", "https://demo.example/s/discussions#");
        RecyclerView list = openList();
        // Expected ids by position, newest first: the discussion row has no COURSE_ID, '#' gives
        // c1, '#in' gives intro and '#high=42' gives c42.
        String[] courseIds = {null, "c1", "intro", "c42"};
        for (int position = 0; position < 4; position++) {
            scrollTo(list, position);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            assertEquals(courseIds[position], shadowOf(app).getNextStartedActivity().getStringExtra("COURSE_ID"));
        }
    }
}
