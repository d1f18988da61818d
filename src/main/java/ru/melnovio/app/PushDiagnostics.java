/*
 * Logs info and warning lines under one tag after passing the text through safe, which masks http
 * and ws URLs and bearer tokens, flattens line breaks and tabs, and cuts the text to 160
 * characters; warnings record only the exception's class name.
 */
package ru.melnovio.app;

import android.util.Log;

final class PushDiagnostics {
    static final String TAG = "MelnoVioPush";

    private PushDiagnostics() {}

    static void info(String event) {
        Log.i(TAG, safe(event));
    }

    static void warn(String event, Throwable error) {
        Log.w(TAG, safe(event) + " type=" + error.getClass().getSimpleName());
    }

    static String safe(String value) {
        if (value == null) return "";
        String sanitized = value
            .replaceAll("https?://\\S+", "[url]")
            .replaceAll("wss?://\\S+", "[url]")
            .replaceAll("Bearer\\s+\\S+", "Bearer [redacted]")
            .replaceAll("[\\r\\n\\t]+", " ")
            .trim();
        return sanitized.length() <= 160 ? sanitized : sanitized.substring(0, 160);
    }
}
