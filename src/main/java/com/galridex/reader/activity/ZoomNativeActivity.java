/*
 * Extends the Zoom SDK meeting screen so it marks its window secure, overlays a watermark showing
 * the signed-in user's phone and email, and reports viewing time. onCreate builds the hidden
 * watermark view and reads its display duration and repeat interval from organization settings.
 * onStart calls startTimer and onStop calls stopTimerTask, so both timers run only while the
 * activity is visible. One timer posts a 15-second time update for the static mCourseId and
 * mItemId. The other runs only if allowWaterMark is true when the timers start, and shows the
 * watermark at a random spot for a set time.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import us.zoom.sdk.MeetingActivity;

public class ZoomNativeActivity extends MeetingActivity {
    Timer timer;
    Timer waterMarkTimer;
    TimerTask timerTask;
    TimerTask waterMarkTimerTask;
    SessionUtility mPrefs;
    private TextView waterMarkTextView;
    public static boolean isSample;
    private int mVideoWatermarkDuration;
    private int mVideoWatermarkTimeInterval;
    public static String mCourseId;
    public static String mItemId;
    public static boolean allowWaterMark=true;
    Map<String, String> inputMap = new HashMap<>();
    /**
     * Guards startTimer, so a second onStart without an onStop in between cannot schedule a second
     * pair of timers.
     */
    private boolean isTimerRunning = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the meeting window's content out of screenshots and off non-secure
        // displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The watermark becomes a sibling of the SDK's tipLayer view inside its FrameLayout
        // parent, so it draws over the meeting UI; this needs that id in the inflated layout.
        FrameLayout parent = (FrameLayout) findViewById(R.id.tipLayer).getParent();
        waterMarkTextView = new TextView(this);
        mPrefs = SessionUtility.getInstance(this);
        String phone = mPrefs.getUserInfoByStringKey("phone");
        // With no stored phone, only the email is shown; otherwise the phone and email are shown
        // on two lines through an HTML line break.
        if (phone.isEmpty()) {
            waterMarkTextView.setText(mPrefs.getUserEmailWithoutAlias());
        } else {
            String textContent = "<p>" + phone + "<br>" + mPrefs.getUserEmailWithoutAlias() + "</p>";
            waterMarkTextView.setText(Html.fromHtml(textContent));
        }
        String videoWatermarkDuration = mPrefs.getOrganizationInfoByString("videoWatermarkDuration");
        if (!videoWatermarkDuration.isEmpty()) {
            // The setting is in seconds; for example, "5" gives 5000 ms of visibility.
            mVideoWatermarkDuration = Integer.parseInt(videoWatermarkDuration) * 1000;
        } else {
            mVideoWatermarkDuration = 10 * 1000;
        }
        String videoWatermarkTimeInterval = mPrefs.getOrganizationInfoByString("videoWatermarkTimeInterval");
        if (!videoWatermarkTimeInterval.isEmpty()) {
            // The period runs from one showing to the next, so the visible time is added. Duration
            // "5" and interval "30" give 35000 ms, leaving 30 s hidden. With both defaults, the
            // 20000 ms period leaves 10 s hidden.
            mVideoWatermarkTimeInterval = mVideoWatermarkDuration + (Integer.parseInt(videoWatermarkTimeInterval) * 1000);
        } else {
            mVideoWatermarkTimeInterval = 20 * 1000;
        }
        // Starts GONE, so nothing shows until the first scheduled showWaterMark, 15 s after
        // startTimer.
        waterMarkTextView.setVisibility(View.GONE);
        parent.addView(waterMarkTextView);
    }
    public void startTimer() {
        if (isTimerRunning)
            return;
        isTimerRunning = true;
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 15000ms the TimerTask will run every 15000ms
        timer.schedule(timerTask, 15000, 15000);
        if (allowWaterMark) {
            waterMarkTimer = new Timer();
            initializeWaterMarkTimerTask();
            waterMarkTimer.schedule(waterMarkTimerTask, 15000, mVideoWatermarkTimeInterval);
        }
    }

    public void stopTimerTask() {

        // A cancelled Timer cannot take new tasks, so startTimer always builds new timers and
        // tasks. Nulling the fields lets the null checks skip a second cancel.
        isTimerRunning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (waterMarkTimer != null) {
            waterMarkTimer.cancel();
            waterMarkTimer = null;
        }
    }

    private void initializeWaterMarkTimerTask() {
        waterMarkTimerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view change is posted to
                // the UI thread.
                runOnUiThread(() -> showWaterMark());
            }
        };
    }

    public void showWaterMark() {
        Random random = new Random();

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // The top margin falls in [0, height-100) and the left margin in [0, width-250), which
        // keeps room for the text. For example, a 1080 px wide screen gives a left margin of 0 to
        // 829. nextInt needs a positive bound, so the screen must exceed 100 px in height and 250
        // px in width.
        int topMargin = random.nextInt(height - 100);
        int leftMargin = random.nextInt(width - 250);

        if (topMargin < 10) {
            topMargin = 10;
        }

        if (leftMargin < 10) {
            leftMargin = 10;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(leftMargin, topMargin, 0, 0);
        waterMarkTextView.setLayoutParams(params);
        waterMarkTextView.setVisibility(View.VISIBLE);
        // Runs on the UI thread through runOnUiThread, so this Handler hides the text on that
        // thread after mVideoWatermarkDuration ms.
        new Handler().postDelayed(() -> waterMarkTextView.setVisibility(View.INVISIBLE), mVideoWatermarkDuration);
    }

    public void initializeTimerTask() {

        // Each tick starts a new thread for the POST and reports "15" seconds, matching the 15000
        // ms period. inputMap is shared and overwritten on every tick.
        timerTask = new TimerTask() {
            public void run() {
                Runnable task = () -> {
                    inputMap.put("itemId", mItemId);
                    inputMap.put("time", "15");
                    try {
                        // A failed request is only printed; that tick's 15 seconds are not sent
                        // again.
                        ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
                Thread thread = new Thread(task);
                thread.start();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        startTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimerTask();
    }
}
