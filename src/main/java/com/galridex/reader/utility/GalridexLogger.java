/*
 * Thin wrappers that pass a tag and a message straight to android.util.Log.
 */
package com.galridex.reader.utility;

import android.util.Log;

public class GalridexLogger {
    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
