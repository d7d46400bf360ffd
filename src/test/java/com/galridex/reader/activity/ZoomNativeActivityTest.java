/*
 * Builds ZoomNativeActivity for a signed-in user and checks four things: its secure window, a
 * watermark of the user's phone and email, the fifteen-second time report for the static course
 * and item ids, and that stopping it clears its timers. The watermark timer task is run by hand,
 * and the main looper is then advanced to follow what it schedules. Each test ends its meeting
 * afterwards, and stopping it nulls both timers.
 */
package com.galridex.reader.activity;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ReaderTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meeting screen, started the way the Zoom SDK starts it. */
public class ZoomNativeActivityTest extends ReaderTestBase {
    private ActivityController<ZoomNativeActivity> meeting;

    @Before
    public void setUpMeeting() throws Exception {
        saveOrganization();
        // These ids are static, so they are set before launch; the API records the time report
        // under c1/it1.
        ZoomNativeActivity.mCourseId = "c1";
        ZoomNativeActivity.mItemId = "it1";
    }

    @After
    public void endMeeting() {
        meeting.pause().stop().destroy();
    }

    private ZoomNativeActivity start(String userJson) {
        signIn(userJson);
        meeting = Robolectric.buildActivity(ZoomNativeActivity.class).setup();
        return meeting.get();
    }

    private static TextView watermark(ZoomNativeActivity activity) {
        FrameLayout parent = (FrameLayout) activity.findViewById(R.id.tipLayer).getParent();
        // The watermark is taken to be the last child added to the layout that holds tipLayer.
        return (TextView) parent.getChildAt(parent.getChildCount() - 1);
    }

    @Test
    public void watermarkShowsPhoneAndEmailInsideTheScreenForTheOrgDuration() {
        ZoomNativeActivity activity = start("{\"phone\":\"9876543210\"}");
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        TextView mark = watermark(activity);
        // Phone and email appear on two lines; the mark stays GONE until the timer task first
        // runs.
        assertEquals("9876543210\nreader@example.com", mark.getText().toString().trim());
        assertEquals(View.GONE, mark.getVisibility());

        activity.waterMarkTimerTask.run();
        assertEquals(View.VISIBLE, mark.getVisibility());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mark.getLayoutParams();
        // The random position keeps the mark on screen: both margins start at 10, the left one
        // stays under width minus 250 and the top one under height minus 100.
        assertTrue(params.leftMargin >= 10 && params.leftMargin < metrics.widthPixels - 250);
        assertTrue(params.topMargin >= 10 && params.topMargin < metrics.heightPixels - 100);
        // The mark stays up for 5000 ms: it is still visible at 4900 and invisible 100 ms later.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, mark.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, mark.getVisibility());
    }

    @Test
    public void watermarkWithoutPhoneIsTheEmailAlone() {
        // An empty phone drops both the phone line and its newline.
        assertEquals("reader@example.com", watermark(start("{\"phone\":\"\"}")).getText().toString());
    }

    @Test
    public void timeTickReportsFifteenSecondsAndStopEndsTheTimers() throws Exception {
        ZoomNativeActivity activity = start("{}");
        assertNotNull(activity.timer);
        activity.timerTask.run();
        // The report is not answered synchronously, so the test polls the API's record until
        // c1/it1 appears.
        waitFor(() -> api.reportedTime.containsKey("c1/it1"));
        assertEquals(15, (int) api.reportedTime.get("c1/it1"));
        assertEquals("token-u1", api.last("courses/c1/time/update").authToken);

        meeting.pause().stop();
        assertNull(activity.timer);
        assertNull(activity.waterMarkTimer);
    }
}
