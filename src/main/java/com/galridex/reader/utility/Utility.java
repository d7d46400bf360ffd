/*
 * Static helpers with no state of their own, apart from the public flag. They check permissions,
 * e-mail form and connectivity, show a one-button alert, read the device id and the default tabs
 * from the organization settings, and send the push token through ApiClient.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Utility {
    /** The status of a request that got no answer. */
    public static final int NULL_STATUS_CODE = -1;
    /** Set when the home screen must be built anew after the next login. */
    public static boolean mRestartHomeScreen;

    /**
     * With no permissions passed, the loop never runs and the result is true. The first permission
     * not granted returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The only button is a localized OK, and it closes the dialog.
     */
    public static void alertdialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static boolean isInternetConnected(Context context) {
        // A missing service or no active network both count as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static String getDeviceId(Context context) {
        // Reads ANDROID_ID from the secure settings.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDefaultLibraryTab(Context context) {
        // Both tab getters return "" when the organization settings lack the key.
        return SessionUtility.getInstance(context).getOrganizationInfoByString("defaultLibraryTab");
    }

    public static String getDefaultLandingTab(Context context) {
        return SessionUtility.getInstance(context).getOrganizationInfoByString("defaultLandingTab");
    }

    /**
     * Sends the push token to the server for the signed-in user. Runs on the caller's thread.
     */
    public static void updatePushNotificationId(String token) {
        // An empty token is skipped, with no request made.
        if (token.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("platform", "ANDROID");
        try {
            // The answer's status and body are not read. Only an I/O failure is logged. The call
            // uses the session's auth token, so the session must be saved first.
            ApiClient.doPostRequest("fcm/token", params);
        } catch (IOException e) {
            GalridexLogger.error("Utility", "Push token not sent: " + e.getMessage());
        }
    }
}
