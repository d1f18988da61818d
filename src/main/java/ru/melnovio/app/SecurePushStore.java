package ru.melnovio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push credentials, the sync cursor, pending acknowledgements and seen notification ids, kept in
 * the app's private preferences. Instances are created from the main thread, the sync thread and
 * OkHttp's threads, so every read-modify-write holds one lock shared by all of them.
 */
final class SecurePushStore {
    private static final String PREFERENCES = "melnovio_push";
    private static final String TOKEN = "token";
    private static final String SYNC_URL = "sync_url";
    private static final String WEBSOCKET_URL = "websocket_url";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String REALTIME = "realtime";
    private static final String LAST_CURSOR = "last_cursor";
    private static final String PENDING_ACKS = "pending_acks";
    private static final String SEEN_IDS = "seen_ids";
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    SecurePushStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Stores the credentials the page hands over; token and sync_url are required. */
    void saveCredentials(JSONObject credentials) throws JSONException {
        preferences.edit()
                .putString(TOKEN, credentials.getString(TOKEN))
                .putString(SYNC_URL, credentials.getString(SYNC_URL))
                .putString(WEBSOCKET_URL, credentials.optString(WEBSOCKET_URL, ""))
                .putString(INSTALLATION_ID, credentials.optString(INSTALLATION_ID, ""))
                .putBoolean(REALTIME, credentials.optBoolean(REALTIME, false))
                .apply();
    }

    boolean configured() {
        return token() != null && !syncUrl().isBlank();
    }

    String token() {
        String token = preferences.getString(TOKEN, null);
        return token == null || token.isBlank() ? null : token;
    }

    String syncUrl() { return preferences.getString(SYNC_URL, ""); }

    String websocketEndpoint() { return preferences.getString(WEBSOCKET_URL, ""); }

    String installationId() { return preferences.getString(INSTALLATION_ID, ""); }

    boolean realtimeEnabled() { return preferences.getBoolean(REALTIME, false); }

    long lastCursor() { return preferences.getLong(LAST_CURSOR, 0L); }

    void lastCursor(long cursor) { preferences.edit().putLong(LAST_CURSOR, cursor).apply(); }

    void addPendingAck(String id) {
        synchronized (LOCK) {
            Set<String> ids = set(PENDING_ACKS);
            ids.add(id);
            preferences.edit().putStringSet(PENDING_ACKS, ids).apply();
        }
    }

    ArrayList<String> pendingAcks() {
        synchronized (LOCK) {
            return new ArrayList<>(set(PENDING_ACKS));
        }
    }

    /** Removes only the given ids: others may have been added since they were read. */
    void clearPendingAcks(List<String> acknowledged) {
        synchronized (LOCK) {
            Set<String> ids = set(PENDING_ACKS);
            ids.removeAll(acknowledged);
            preferences.edit().putStringSet(PENDING_ACKS, ids).apply();
        }
    }

    /** True only the first time an id is seen. */
    boolean markSeen(String id) {
        synchronized (LOCK) {
            Set<String> ids = set(SEEN_IDS);
            if (!ids.add(id)) return false;
            preferences.edit().putStringSet(SEEN_IDS, ids).apply();
            return true;
        }
    }

    /**
     * Drops the credentials and the acks owed under them. The cursor and the seen ids stay, so
     * notifications already shown are not shown again when push is turned back on.
     */
    void clearCredentials() {
        synchronized (LOCK) {
            preferences.edit().remove(TOKEN).remove(SYNC_URL).remove(WEBSOCKET_URL).remove(INSTALLATION_ID)
                    .remove(REALTIME).remove(PENDING_ACKS).apply();
        }
    }

    private Set<String> set(String key) {
        // The returned set belongs to the preferences and must not be changed in place.
        return new HashSet<>(preferences.getStringSet(key, new HashSet<>()));
    }
}
