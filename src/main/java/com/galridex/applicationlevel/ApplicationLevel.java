/*
 * Keeps the running Application in a static field set in onCreate, so code with no Context, such
 * as ApiClient, can reach it through getInstance. getSpString looks a text up in the organization
 * settings that SessionUtility saved and falls back to the app's string resource. It also reports
 * the device maker, model and Android release, and holds three ids in fields that start empty and
 * live only in memory.
 */
package com.galridex.applicationlevel;

import android.app.Application;
import android.os.Build;

import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;

/**
 * The application: the app-wide context, the signed-in ids, and the organization's own texts.
 */
public class ApplicationLevel extends Application {
    private static ApplicationLevel mInstance;
    private String mOrgId = "";
    private String mUserId = "";
    private String mSessionId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        mInstance = this;
    }

    public static ApplicationLevel getInstance() {
        return mInstance;
    }

    /**
     * The organization's own text for key, from the "strings" object of its settings, or else
     * the resource.
     */
    public String getSpString(int resId, String key) {
        // The "strings" value is a JSON object, which optString hands back as its JSON text so
        // that it can be parsed again here.
        String orgStrings = SessionUtility.getInstance(this).getOrganizationInfoByString("strings");
        // A missing or unparsable settings record yields an empty string, and then the resource is
        // used.
        if (!orgStrings.isEmpty()) {
            try {
                String text = new JSONObject(orgStrings).optString(key, "");
                if (!text.isEmpty()) {
                    return text;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getString(resId);
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public void setOrgId(String orgId) {
        mOrgId = orgId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getUserId_2() {
        return mUserId;
    }
}
