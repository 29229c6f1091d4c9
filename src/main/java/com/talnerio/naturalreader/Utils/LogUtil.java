package com.talnerio.naturalreader.Utils;

import android.util.Log;

public class LogUtil {

    /**
     * Log.e that also takes a null message.
     */
    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Log.e never receives null.
        Log.e(tag, String.valueOf(msg));
    }
}
