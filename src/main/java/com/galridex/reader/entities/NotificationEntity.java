/*
 * Wraps one stored JSON record and reads each field only when it is asked for. A missing text
 * field gives an empty string.
 */
package com.galridex.reader.entities;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * One stored push message.
 */
public class NotificationEntity {
    private final JSONObject mRecord;

    public NotificationEntity(JSONObject record) {
        mRecord = record;
    }

    public String getTitle() {
        return mRecord.optString("title", "");
    }

    public String getMessage() {
        return mRecord.optString("message", "");
    }

    public String getCategory() {
        return mRecord.optString("category", "");
    }

    public String getLink() {
        // Unlike most text fields here, a missing link comes back as null, not as an empty string.
        // getSubLink works the same way.
        return mRecord.optString("link", null);
    }

    public String getSubLink() {
        return mRecord.optString("subLink", null);
    }

    public String getCustomImage() {
        return mRecord.optString("customImage", "");
    }

    public String getCourseType() {
        return mRecord.optString("courseType", "");
    }

    /** The time the message came in, as a date and time. */
    public String getDate() {
        // A record with no timeInMillis reads as 0, the epoch. The text follows the device's
        // default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(mRecord.optLong("timeInMillis")));
    }
}
