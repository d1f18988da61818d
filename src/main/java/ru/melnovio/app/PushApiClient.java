/*
 * Client for a push-notification HTTP API built on one OkHttp client, which is also handed out for
 * WebSocket use. Each request gets a bearer token from SecurePushStore. Every endpoint apart from
 * sync is derived from the store's sync URL. execute makes blocking calls and throws on a missing
 * token, a non-2xx status or unparseable JSON. enqueue makes asynchronous calls and reports those
 * same failures through a Runnable instead of throwing.
 */
package ru.melnovio.app;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushApiClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client;
    private final SecurePushStore store;

    PushApiClient(Context context) {
        store = new SecurePushStore(context);
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Sharing the client gives socket connections the same timeouts and the 25-second ping
     * interval.
     */
    OkHttpClient webSocketClient() { return client; }

    /**
     * A negative cursor is clamped, so -5 becomes "?after=0"; the sync URL must not already hold a
     * query, since the parameter is joined with "?".
     */
    JSONObject sync(long cursor) throws Exception {
        return execute(new Request.Builder()
                .url(store.syncUrl() + "?after=" + Math.max(cursor, 0L))
                .get());
    }

    JSONObject socketAuth(String socketId, String channelName) throws Exception {
        JSONObject body = new JSONObject()
                .put("socket_id", socketId)
                .put("channel_name", channelName);
        return execute(new Request.Builder()
                .url(endpoint("socket-auth"))
                .post(RequestBody.create(body.toString(), JSON)));
    }

    /**
     * Blocking; any failure, including a missing token, returns false instead of throwing. An
     * empty list succeeds without a request.
     */
    boolean acknowledge(List<String> ids) {
        if (ids.isEmpty()) return true;
        try {
            JSONObject body = new JSONObject().put("notification_ids", new JSONArray(ids));
            execute(new Request.Builder()
                    .url(endpoint("delivered"))
                    .post(RequestBody.create(body.toString(), JSON)));
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * An empty list runs success at once on the caller's thread; otherwise success runs on an
     * OkHttp thread, only after a 2xx response with parseable JSON, and nothing runs on failure.
     */
    void acknowledgeAsync(List<String> ids, Runnable success) {
        if (ids.isEmpty()) {
            success.run();
            return;
        }
        try {
            JSONObject body = new JSONObject().put("notification_ids", new JSONArray(ids));
            enqueue(new Request.Builder()
                    .url(endpoint("delivered"))
                    .post(RequestBody.create(body.toString(), JSON)), response -> success.run());
        } catch (Exception ignored) {
        }
    }

    void heartbeatAsync() {
        enqueue(new Request.Builder()
                .url(endpoint("heartbeat"))
                .post(RequestBody.create("{}", JSON)), response -> {});
    }

    void markReadAsync(String notificationId) {
        if (notificationId == null || notificationId.isBlank()) return;
        try {
            JSONObject body = new JSONObject().put("notification_id", notificationId);
            enqueue(new Request.Builder()
                    .url(endpoint("read"))
                    .post(RequestBody.create(body.toString(), JSON)), response -> {});
        } catch (Exception ignored) {
        }
    }

    /**
     * Passing completion as both callbacks makes it run on success and on every failure,
     * synchronously when no token is stored.
     */
    void disableAsync(Runnable completion) {
        enqueue(new Request.Builder().url(endpoint("installation")).delete(),
                response -> completion.run(), completion);
    }

    private JSONObject execute(Request.Builder builder) throws Exception {
        Request request = authorize(builder).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Push API returned HTTP " + response.code());
            }
            // An empty but non-null body still makes the JSONObject constructor throw.
            String body = response.body() == null ? "{}" : response.body().string();
            return new JSONObject(body);
        }
    }

    interface JsonCallback { void complete(JSONObject json); }

    private void enqueue(Request.Builder builder, JsonCallback success) {
        enqueue(builder, success, () -> {});
    }

    private void enqueue(Request.Builder builder, JsonCallback success, Runnable failure) {
        // The token is read once here; without one, failure runs synchronously on the caller's
        // thread and no request is made.
        String token = store.token();
        if (token == null) {
            failure.run();
            return;
        }
        client.newCall(authorize(builder, token).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException exception) { failure.run(); }
            @Override public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path; an exception thrown from
                // success also lands in the catch and runs failure.
                try (response) {
                    if (!response.isSuccessful()) {
                        failure.run();
                        return;
                    }
                    String body = response.body() == null ? "{}" : response.body().string();
                    success.complete(new JSONObject(body));
                } catch (Exception exception) {
                    failure.run();
                }
            }
        });
    }

    private Request.Builder authorize(Request.Builder builder) {
        String token = store.token();
        if (token == null) throw new IllegalStateException("Android push credentials are unavailable");
        return authorize(builder, token);
    }

    private Request.Builder authorize(Request.Builder builder, String token) {
        return builder
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .header("User-Agent", "TurInspectorAndroid/2");
    }

    private String endpoint(String suffix) {
        String sync = store.syncUrl();
        int marker = sync.lastIndexOf("/notifications");
        if (marker < 0) throw new IllegalStateException("Invalid Android push sync URL");
        return sync.substring(0, marker + 1) + suffix;
    }
}
