/*
 * Turns Firebase Cloud Messaging data messages into system notifications and uploads refreshed
 * push tokens to the server. onMessageReceived copies the data keys into instance fields and a
 * JSONObject, picks a target activity from the "category" value, and parses course, item and post
 * ids out of the "link" value. It then stores the JSON in the local notification table and passes
 * the intent and the stored row id to sendNotification, which builds and posts the notification.
 * onNewToken hands the token to SaveFcmPushToken, which posts it in the background and saves it
 * locally only when the server accepts it. Message fields are instance state shared by
 * onMessageReceived and sendNotification, so they must be filled before sendNotification runs.
 */
package com.galridex.reader.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Fetched in both onMessageReceived and onNewToken before use, because either callback may be
     * the first one the service gets.
     */
    private SessionUtility mPrefs;
    /**
     * The message fields default to empty strings so that the string checks below never see null
     * for keys the message leaves out. customIcon and customImage are reset after a notification,
     * and the others at the start of each message, so no message reuses an earlier one's values.
     */
    private String title = "";
    private String message = "";
    private String type = "";
    private String link = "";
    private String customImage = "";
    private String customIcon = "";
    private String subLink = "";
    private String courseType = "";
    private String mCourseId = "";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages with an empty data map are ignored entirely: nothing is stored and no
        // notification is shown.
        if (remoteMessage.getData().size() > 0) {

            mPrefs = SessionUtility.getInstance(this);
            title = message = type = link = subLink = courseType = mCourseId = "";

            Map<String, String> params = remoteMessage.getData();
            JSONObject obj = new JSONObject();

            for (Map.Entry<String, String> entry : params.entrySet()) {

                try {
                    // Every key is copied into obj as well, so the stored record keeps the full
                    // payload, including keys the switch below does not read.
                    obj.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch (entry.getKey()) {

                    case "title":
                        title = entry.getValue();
                        break;

                    case "message":
                        message = entry.getValue();
                        break;

                    case "courseId":
                        mCourseId = entry.getValue();
                        break;

                    case "category":
                        type = entry.getValue();
                        break;

                    case "link":
                        link = entry.getValue();
                        break;

                    case "customImage":
                        customImage = entry.getValue();
                        break;

                    case "customIcon":
                        customIcon = entry.getValue();
                        break;

                    case "subLink":
                        subLink = entry.getValue();
                        break;

                    case "courseType":
                        courseType = entry.getValue();
                        break;

                }
            }

            Intent intent = null;

            // An empty or unknown category goes to the default branch and opens the splash screen.
            switch (type) {

                case "HOMEPAGE":
                    intent = new Intent(this, SplashScreenActivity.class);
                    break;

                case "NOTIFICATION":
                    intent = new Intent(this, NotificationActivity.class);
                    break;

                case "COURSE":

                    intent = new Intent(this, StoreCourseDetailActivity.class);

                    if (subLink != null && subLink.length() > 0) {
                        intent.putExtra("COURSE_WEB_URL", subLink);
                    } else {
                        intent.putExtra("COURSE_WEB_URL", link.substring(link.lastIndexOf('/') + 1));
                    }

                    // An empty or absent courseType also differs from "normal", so it too marks
                    // the course as a package course.
                    if (!courseType.equalsIgnoreCase("normal")) {
                        intent.putExtra("IS_PACKAGE_COURSE", true);
                    }
                    break;

                case "COURSE_PLAYER":

                    // When the user is logged out, intent stays null and the fallback after the
                    // switch opens the splash screen.
                    if (link != null && mPrefs.isLoggedIn()) {

                        intent = new Intent(this, CourseTocActivity2.class);

                        // The branch order matters: the "/take#high=" and "/take#discussions"
                        // forms must be tested before the general "/take#" form, which would also
                        // match them. Example: ".../courses/abc/take" becomes ".../courses/abc",
                        // and its last segment "abc" is the course id.
                        if (link.endsWith("/take")) {

                            String coursePath = link.replace("/take", "");
                            mCourseId = coursePath.substring(coursePath.lastIndexOf('/') + 1);
                        } else if (link.contains("/take#high=")) {

                            if (link.endsWith("/take#high=")) {

                                String coursePath = link.replace("/take#high=", "");
                                mCourseId = coursePath.substring(coursePath.lastIndexOf('/') + 1);
                            } else {

                                // For ".../abc/take#high=42", split gives "42" at index 1.
                                // Removing "/take#high=42" leaves ".../abc", so the course id is
                                // "abc" and "42" is passed as ITEMS_ADDED.
                                String lastItemId = link.split("=")[1];
                                String coursePath = link.replace("/take#high=" + lastItemId, "");
                                mCourseId = coursePath.substring(coursePath.lastIndexOf('/') + 1);

                                intent.putExtra("ITEMS_ADDED", lastItemId);
                            }
                        } else if (link.endsWith("/take#discussions")) {

                            String coursePath = link.replace("/take#discussions", "");
                            mCourseId = coursePath.substring(coursePath.lastIndexOf('/') + 1);

                            intent.putExtra("OPEN_DISCUSSION", true);
                        } else if (link.contains("/take#discussions-")) {

                            // For ".../abc/take#discussions-p9", the text after the last '-' is
                            // "p9". Removing "/take#discussions-p9" leaves ".../abc", so the
                            // course id is "abc".
                            String postId = link.substring(link.lastIndexOf('-') + 1);

                            String coursePath = link.replace("/take#discussions-" + postId, "");
                            mCourseId = coursePath.substring(coursePath.lastIndexOf('/') + 1);

                            intent.putExtra("OPEN_DISCUSSION", true);
                            intent.putExtra("POST_ID", postId);
                        } else if (link.contains("/take#")) {

                            // For ".../abc/take#xyz", the part after '#' is "xyz" (empty for a
                            // bare "/take#"). Removing "/take#xyz" leaves ".../abc", so "xyz"
                            // opens as an item in course "abc".
                            String itemId = link.split("#", -1)[1];
                            String coursePath = link.replace("/take#" + itemId, "");
                            mCourseId = coursePath.substring(coursePath.lastIndexOf('/') + 1);
                            intent.putExtra("OPEN_ITEM", itemId);
                        }

                        // If link matches none of the branches above, mCourseId keeps the value
                        // from the "courseId" key.
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("COURSE_ID", mCourseId);

                        String pkgName = getResources().getString(R.string.packageName);

                        // The course type passed to the player depends on which of two substrings
                        // the packageName resource contains, and falls back to "normal".
                        if (pkgName.contains("suraasa")) {
                            intent.putExtra("COURSE_TYPE", "gamified");
                        } else if (pkgName.contains("idams")) {
                            intent.putExtra("COURSE_TYPE", "sdcard");
                        } else {
                            intent.putExtra("COURSE_TYPE", "normal");
                        }

                        intent.putExtra("IS_SAMPLE", false);
                    }

                    break;

                case "DISCUSSION":

                    if (link != null) {

                        // A link to the discussions list opens the splash screen on its
                        // Discussions tab. A link with a fragment, e.g. ".../s/discussions#p5",
                        // opens PostDetailActivity for post "p5". Any other link leaves intent
                        // null, so the splash fallback is used.
                        if (link.endsWith("/s/discussions")) {

                            intent = new Intent(this, SplashScreenActivity.class);
                            intent.putExtra("GO_TO_TAB", "Discussions");
                        } else if (link.contains("/s/discussions#")) {
                            String postId = link.split("#", -1)[1];

                            intent = new Intent(this, PostDetailActivity.class);
                            intent.putExtra("post_id", postId);
                            intent.putExtra("item_type", "");
                            intent.putExtra("comment_id", "");
                        }

                    }

                    break;

                case "COURSE_DISCUSSION":

                    // Links without "/take#discussions", and logged-out users, leave intent null
                    // and fall back to the splash screen.
                    if (link != null && mPrefs.isLoggedIn() && link.contains("/take#discussions")) {

                        intent = new Intent(this, CourseTocActivity2.class);

                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");

                        String pkgName = getResources().getString(R.string.packageName);
                        if (pkgName.contains("suraasa")) {
                            intent.putExtra("COURSE_TYPE", "gamified");
                        } else if (pkgName.contains("idams")) {
                            intent.putExtra("COURSE_TYPE", "sdcard");
                        } else {
                            intent.putExtra("COURSE_TYPE", "normal");
                        }

                        intent.putExtra("IS_SAMPLE", false);

                        // When neither suffix form matches, COURSE_ID is mCourseId as set from the
                        // "courseId" key.
                        if (link.endsWith("/take#discussions")) {

                            String coursePath = link.replace("/take#discussions", "");
                            mCourseId = coursePath.substring(coursePath.lastIndexOf('/') + 1);
                            intent.putExtra("OPEN_DISCUSSION", true);
                        } else if (link.contains("/take#discussions-")) {

                            String postId = link.substring(link.lastIndexOf('-') + 1);

                            String coursePath = link.replace("/take#discussions-" + postId, "");
                            mCourseId = coursePath.substring(coursePath.lastIndexOf('/') + 1);

                            intent.putExtra("OPEN_DISCUSSION", true);
                            intent.putExtra("POST_ID", postId);
                        }

                        intent.putExtra("COURSE_ID", mCourseId);
                    }

                    break;

                case "CATEGORY":

                    intent = new Intent(this, StoreCategoryActivity.class);
                    intent.putExtra("ITEM_TYPE", "courses");
                    intent.putExtra("ITEM_LEVEL", "1");

                    // The category title sent to the store is the last path segment of link.
                    intent.putExtra("ITEM_TITLE", link.substring(link.lastIndexOf('/') + 1));

                    intent.putExtra("QUERY_DATA", "");
                    intent.putStringArrayListExtra("BREAD_CRUM", new ArrayList<>());
                    break;

                case "CUSTOM":
                case "LINK":
                case "CUSTOM_PAGE":

                    intent = new Intent(this, WebviewActivity.class);
                    intent.putExtra("TITLE", title);

                    // Only "/s/pages/" links get the mobile flag. A query string decides the
                    // separator, e.g. ".../s/pages/about?x=1" becomes
                    // ".../s/pages/about?x=1&mobile=true". The change is written back to the link
                    // field.
                    if (link.contains("/s/pages/")) {

                        if (link.contains("?")) {
                            link += "&mobile=true";
                        } else {
                            link += "?mobile=true";
                        }
                    }

                    intent.putExtra("URL", link);
                    break;

                case "BLOG_PAGE":

                    intent = new Intent(this, NewsDetailActivity.class);

                    if (subLink != null && subLink.length() > 0) {
                        intent.putExtra("blog_id", subLink);
                    } else {

                        intent.putExtra("blog_id", link.substring(link.lastIndexOf('/') + 1));
                    }
                    break;

                case "WALLET":

                    if (mPrefs.isLoggedIn()) {
                        intent = new Intent(this, WalletTransactionsActivity.class);
                    }
                    break;

                default:
                    intent = new Intent(this, SplashScreenActivity.class);
                    break;
            }

            if (intent == null) {
                intent = new Intent(this, SplashScreenActivity.class);
            }

            // The id stays 0 when nothing is stored, or when the save returns 0. That 0 is then
            // also the notification id used in sendNotification.
            long notificationId = 0;
            if (obj.length() > 0) {

                try {
                    // The receive time, and the course id parsed from link, are added to the
                    // stored record after routing, so the saved courseId can differ from the one
                    // in the message.
                    obj.put("timeInMillis", System.currentTimeMillis());

                    if (!mCourseId.isEmpty()) {
                        obj.put("courseId", mCourseId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                notificationId = GalridexDbUtility.saveDataInNotificationTable(this, obj.toString());

                // The unread counter grows only when the insert returns a positive row id.
                if (notificationId > 0) {
                    mPrefs.incrementNotificationCount();
                }
            }

            sendNotification(intent, notificationId);
        }
    }

    /**
     * Sends the refreshed FCM token to the server.
     *
     * @param token The new token.
     */
    @Override
    public void onNewToken(String token) {

        // Runs on each token refresh. The upload happens on the thread pool so that network I/O
        // stays off the calling thread.
        GalridexLogger.debug(TAG, "Refreshed token: " + token);

        mPrefs = SessionUtility.getInstance(this);
        new SaveFcmPushToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param intent dataIntent
     */
    private void sendNotification(Intent intent, long notificationId) {

        // CLEAR_TOP makes the target activity come to the top of an existing task instead of
        // stacking a second copy above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the notification id, so that each stored notification keeps its own
        // extras; FLAG_ONE_SHOT lets the pending intent fire only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title and message come from the fields set in onMessageReceived, which must run first.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        try {

            Bitmap largeIcon = null;

            // The literal text "null" is treated like a missing icon, so the app launcher icon is
            // used instead.
            if (customIcon != null && !customIcon.equalsIgnoreCase("null") && customIcon.length() > 0) {
                // Glide's submit().get() blocks until the bitmap loads. This is acceptable here
                // because Firebase calls onMessageReceived off the main thread.
                largeIcon = Glide.with(this).asBitmap().load(customIcon).submit().get();
            } else {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
            }

            notificationBuilder.setLargeIcon(largeIcon);

            Bitmap bitmap = null;

            if (customImage != null && !customImage.equalsIgnoreCase("null") && customImage.length() > 0) {
                bitmap = Glide.with(this).asBitmap().load(customImage).submit().get();
            } else {

                // Without a custom image, course notifications that have a course id load that
                // course's cover from the reader API's base address and mCourseId.
                if ((type.equalsIgnoreCase("COURSE") || type.equalsIgnoreCase("COURSE_PLAYER"))
                        && !mCourseId.isEmpty()) {

                    String url = ApiClient.getBaseUrl() + "courses/" + mCourseId + "/cover";
                    bitmap = Glide.with(this).asBitmap().load(url).submit().get();
                }
            }

            // A big-picture style is applied only when some image loaded; otherwise the
            // notification keeps the plain text layout.
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.bigPicture(bitmap);
                notificationBuilder.setStyle(style);
            }

        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notify on API 26 and above, so it is created on every
            // call with the same id.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The long row id is cast to int, so a later notification with the same id replaces the
        // earlier one.
        notificationManager.notify((int) notificationId, notificationBuilder.build());

        // Clearing the image fields keeps the next message from reusing this message's images when
        // it sends none.
        customIcon = "";
        customImage = "";
    }

    /**
     * Posts a push token to the server's "fcm/token" endpoint and, when the server accepts it,
     * saves it in the session preferences.
     */
    private class SaveFcmPushToken extends AsyncTask<String, Void, Void> {

        String token;

        @Override
        protected Void doInBackground(String... strings) {

            // Only the first argument is used; executeOnExecutor in onNewToken passes exactly one
            // token.
            token = strings[0];

            // This default response stays in place when the request throws, so the status check
            // below then sees Utility.NULL_STATUS_CODE rather than a server status.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("platform", "ANDROID");

            try {
                serviceResponse = ApiClient.doPostRequest("fcm/token", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // Only HTTP 200 counts as success; on any other status the token is not saved locally.
            if (serviceResponse.getStatusCode() == 200) {
                mPrefs.saveFcmPushToken(token);
            }

            return null;
        }
    }
}
