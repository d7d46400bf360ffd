/*
 * Stand-in for the Zoom meeting SDK's MeetingActivity, which no registry serves: a plain activity
 * showing a dark meeting layout whose frame holds the SDK's tipLayer.
 */
package us.zoom.sdk;

import android.app.Activity;
import android.os.Bundle;

public class MeetingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_meeting);
    }
}
