/*
 * Wraps one private preferences file that every instance shares. Each getter reads the current
 * value, and a missing key gives a default, mostly an empty string or false. The organization
 * settings and the user are each stored as one JSON text. readJson parses the text again on every
 * read, so a value saved by saveOrganizationInfo is seen at once by later getters such as
 * getOrgAlias or isCoursePlatform. Writes use apply, which updates memory at once and writes to
 * disk in the background. The download methods also touch files under a stored base path: they
 * create a user folder or delete the whole tree.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.File;

/**
 * The app's SharedPreferences: the organization's settings as one saved JSON, the login session
 * and user, the push token, the unread notification count and the download records.
 */
public class SessionUtility {
    /**
     * The name of the preferences file. Changing it would leave all saved values behind in the old
     * file.
     */
    private static final String PREFS_NAME = "reader_session";
    private static final String KEY_ORGANIZATION = "organization";
    private static final String KEY_USER = "user";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_LOGIN_EMAIL = "email2";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_NAME = "name";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_FCM_TOKEN = "fcmPushToken";
    private static final String KEY_NOTIFICATION_COUNT = "notificationCount";
    private static final String KEY_LAST_READ_LOCATION = "lastReadLocationOnLine";
    private static final String KEY_BOOK_DOWNLOADS = "bookDownloadCount";
    private static final String KEY_COURSE_DOWNLOADS = "courseDownloadCount";
    private static final String KEY_DOWNLOADS_BASE_PATH = "downloadedBooksBasePath";
    private static final String KEY_INSTITUTE_PUB_ID = "instituteLoginPubId";

    /**
     * Built from the application context, so an instance never holds on to an activity.
     */
    private final SharedPreferences mPrefs;

    private SessionUtility(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The framework keeps one SharedPreferences per file, so every instance reads the same values.
     */
    public static SessionUtility getInstance(Context context) {
        return new SessionUtility(context);
    }

    /**
     * A missing key reads as "{}", and unparsable text becomes an empty object. Either way, the
     * org and user getters return their defaults and never throw.
     */
    private JSONObject readJson(String key) {
        try {
            return new JSONObject(mPrefs.getString(key, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The text is stored as given, with no check. A bad JSON text only makes later reads return
     * defaults.
     */
    public void saveOrganizationInfo(String organizationJson) {
        mPrefs.edit().putString(KEY_ORGANIZATION, organizationJson).apply();
    }

    /**
     * Gives "" for a missing key. A nested object or array comes back as its JSON text, which is
     * how ApplicationLevel reads "strings".
     */
    public String getOrganizationInfoByString(String key) {
        return readJson(KEY_ORGANIZATION).optString(key, "");
    }

    /**
     * Missing or non-boolean values give defaultValue. The one-argument form below uses false.
     */
    public boolean getBooleanFromOrgByTag(String tag, boolean defaultValue) {
        return readJson(KEY_ORGANIZATION).optBoolean(tag, defaultValue);
    }

    public boolean getBooleanFromOrgByTag(String tag) {
        return getBooleanFromOrgByTag(tag, false);
    }

    public String getOrgType() {
        return getOrganizationInfoByString("orgType");
    }

    public String getOrgAlias() {
        return getOrganizationInfoByString("orgAlias");
    }

    public boolean isCoursePlatform() {
        return getBooleanFromOrgByTag("coursePlatform");
    }

    public boolean hasCourseSupport() {
        return getBooleanFromOrgByTag("courseSupport");
    }

    public String getInstituteLoginPubId() {
        return mPrefs.getString(KEY_INSTITUTE_PUB_ID, "");
    }

    /**
     * Every field goes into one edit, so getters never see half a session. isLoggedIn becomes true
     * in the same step.
     */
    public void createLoginSession(String email, String password, String phone, String name, String userId, String authToken) {
        mPrefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_PHONE, phone)
                .putString(KEY_NAME, name)
                .putString(KEY_USER_ID, userId)
                .putString(KEY_AUTH_TOKEN, authToken)
                .apply();
    }

    public boolean isLoggedIn() {
        return mPrefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Empty until createLoginSession runs. ApiClient then leaves out the auth header.
     */
    public String getAuthToken() {
        return mPrefs.getString(KEY_AUTH_TOKEN, "");
    }

    public void saveLoginEmailId(String email) {
        mPrefs.edit().putString(KEY_LOGIN_EMAIL, email).apply();
    }

    public void saveUserInPrefs(String userJson) {
        mPrefs.edit().putString(KEY_USER, userJson).apply();
    }

    public String getUserInfoByStringKey(String key) {
        return readJson(KEY_USER).optString(key, "");
    }

    /**
     * The session's e-mail without the "<orgAlias>-" prefix that the login adds.
     */
    public String getUserEmailWithoutAlias() {
        String email = mPrefs.getString(KEY_EMAIL, "");
        String prefix = getOrgAlias() + '-';
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    public String getFcmPushToken() {
        return mPrefs.getString(KEY_FCM_TOKEN, "");
    }

    public void saveFcmPushToken(String token) {
        mPrefs.edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    public void incrementNotificationCount() {
        // A missing count starts from 0, so the first call stores 1.
        mPrefs.edit().putInt(KEY_NOTIFICATION_COUNT, mPrefs.getInt(KEY_NOTIFICATION_COUNT, 0) + 1).apply();
    }

    public void saveLastReadLocationOnLineJson(String json) {
        mPrefs.edit().putString(KEY_LAST_READ_LOCATION, json).apply();
    }

    public void saveBookDownloadCountJson(String json) {
        mPrefs.edit().putString(KEY_BOOK_DOWNLOADS, json).apply();
    }

    public void saveCourseDownloadCountJson(String json) {
        mPrefs.edit().putString(KEY_COURSE_DOWNLOADS, json).apply();
    }

    public String getDownloadedBooksBasePath(String defaultPath) {
        // Returns defaultPath when no base path was ever stored.
        return mPrefs.getString(KEY_DOWNLOADS_BASE_PATH, defaultPath);
    }

    /**
     * Makes the signed-in user's folder under the download base path, where the books that the
     * server lists for this user are kept.
     */
    public void syncDownloadBookListOnReLogin(Context context, String userId) {
        // Nothing is created when no base path is stored. mkdirs also builds missing parents and
        // does nothing if the folder already exists.
        String basePath = getDownloadedBooksBasePath("");
        if (!basePath.isEmpty()) {
            new File(basePath, userId).mkdirs();
        }
    }

    /**
     * Deletes the downloaded files under the base path and forgets the download records.
     */
    public void clearOldDownloadData(Context context) {
        // The files are deleted before the records are removed, so no record outlives its file
        // here.
        deleteRecursively(new File(getDownloadedBooksBasePath("")));
        mPrefs.edit().remove(KEY_BOOK_DOWNLOADS).remove(KEY_COURSE_DOWNLOADS).apply();
    }

    /**
     * Depth first: children go before their folder, because a folder must be empty before it can
     * be deleted. listFiles is null for a plain file, which ends the recursion. A file that cannot
     * be deleted stays, and the walk goes on.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
