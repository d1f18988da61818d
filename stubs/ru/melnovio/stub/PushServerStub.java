/*
 * Stand-in for the site's push server, which can't be had here: the REST endpoints that
 * PushApiClient calls and the Pusher-protocol socket that PushConnectionService joins, on okhttp's
 * MockWebServer. A small control surface creates installations and adds notifications.
 * Start: see README.md ("The push server stub").
 */
package ru.melnovio.stub;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushServerStub extends Dispatcher implements Closeable {
    public static final int PAGE_SIZE = 10;
    private static final String API = "/api/push/";
    private static final String KEY = "melnovio-stub";
    private static final String CHANNEL_PREFIX = "private-android.installation.";

    /** One app installation: its token, its notifications, and what the app reported for them. */
    public static final class Installation {
        public final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final List<JSONObject> notifications = Collections.synchronizedList(new ArrayList<>());
        public final Set<String> delivered = ConcurrentHashMap.newKeySet();
        public final Set<String> read = ConcurrentHashMap.newKeySet();
        public final AtomicLong heartbeats = new AtomicLong();
        public volatile boolean deleted;
    }

    private final MockWebServer server = new MockWebServer();
    private final byte[] secret = new byte[32];
    private final AtomicLong cursors = new AtomicLong();
    private final Map<String, Installation> byToken = new ConcurrentHashMap<>();
    private final Map<String, Installation> byId = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    /**
     * Holds one channel per socket, so a second pusher:subscribe on the same connection replaces
     * the first in this stub, whereas a Pusher server keeps every channel a connection has joined.
     */
    private final Map<WebSocket, String> subscriptions = new ConcurrentHashMap<>();

    public PushServerStub(int port) throws IOException {
        new SecureRandom().nextBytes(secret);
        server.setDispatcher(this);
        server.start(port);
    }

    public static void main(String[] args) throws Exception {
        PushServerStub stub = new PushServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Push server stub at " + stub.server.url("/")
                + "\n  POST /control/installations -> credentials for the page's enablePush"
                + "\n  POST /control/notifications {installation_id, type, title, body, deep_link}"
                + "\n  GET  /control/installations/<id> -> delivered, read, heartbeats, deleted");
        Thread.currentThread().join();
    }

    public Installation createInstallation() {
        Installation installation = new Installation();
        byToken.put(installation.token, installation);
        byId.put(installation.id, installation);
        return installation;
    }

    /** The credentials JSON the page hands to the app's bridge. */
    public JSONObject credentials(Installation installation) throws Exception {
        HttpUrl socket = server.url("/app/" + KEY + "?protocol=7&client=java");
        return new JSONObject()
                .put("token", installation.token)
                .put("sync_url", server.url(API + "notifications/sync").toString())
                .put("websocket_url", socket.toString().replaceFirst("^http", "ws"))
                .put("installation_id", installation.id)
                .put("realtime", true);
    }

    /** Stores a notification and sends it to every socket subscribed to the installation's channel. */
    public JSONObject addNotification(Installation installation, String type, String title, String body,
                                      String deepLink) throws Exception {
        long cursor = cursors.incrementAndGet();
        JSONObject notification = new JSONObject()
                .put("notification_id", "n" + cursor)
                .put("cursor", cursor)
                .put("type", type)
                .put("title", title)
                .put("body", body)
                .put("deep_link", deepLink);
        installation.notifications.add(notification);
        String channel = CHANNEL_PREFIX + installation.id;
        subscriptions.forEach((socket, subscribed) -> {
            if (subscribed.equals(channel)) socket.send(event("android.notification", channel, notification));
        });
        return notification;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            if (path.equals("/app/" + KEY)) return new MockResponse().withWebSocketUpgrade(new SocketListener());
            if (path.startsWith("/control/")) return control(request, path.substring("/control/".length()));
            if (!path.startsWith(API)) return status(404);
            String header = request.getHeader("Authorization");
            Installation installation = header == null ? null : byToken.get(header.replaceFirst("^Bearer ", ""));
            if (installation == null || installation.deleted) return status(401);
            JSONObject body = request.getBodySize() > 0 ? new JSONObject(request.getBody().readUtf8()) : new JSONObject();
            switch (request.getMethod() + " " + path.substring(API.length())) {
                case "GET notifications/sync":
                    return json(page(installation, Long.parseLong(request.getRequestUrl().queryParameter("after"))));
                case "POST delivered":
                    JSONArray ids = body.getJSONArray("notification_ids");
                    for (int index = 0; index < ids.length(); index++) installation.delivered.add(ids.getString(index));
                    return json(new JSONObject().put("delivered", ids.length()));
                case "POST read":
                    installation.read.add(body.getString("notification_id"));
                    return json(new JSONObject());
                case "POST heartbeat":
                    installation.heartbeats.incrementAndGet();
                    return json(new JSONObject());
                case "POST socket-auth":
                    String channel = body.getString("channel_name");
                    if (!channel.equals(CHANNEL_PREFIX + installation.id)) return status(403);
                    return json(new JSONObject().put("auth", sign(body.getString("socket_id"), channel)));
                case "DELETE installation":
                    installation.deleted = true;
                    return json(new JSONObject());
                default:
                    return status(404);
            }
        } catch (Exception error) {
            return status(400);
        }
    }

    private MockResponse control(RecordedRequest request, String path) throws Exception {
        if (request.getMethod().equals("POST") && path.equals("installations")) {
            return json(credentials(createInstallation()));
        }
        if (request.getMethod().equals("POST") && path.equals("notifications")) {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            Installation installation = byId.get(body.getString("installation_id"));
            if (installation == null) return status(404);
            return json(addNotification(installation, body.optString("type", "activity"), body.optString("title"),
                    body.optString("body"), body.optString("deep_link", "/notifications")));
        }
        Installation installation = byId.get(path.replaceFirst("^installations/", ""));
        if (!request.getMethod().equals("GET") || installation == null) return status(404);
        return json(new JSONObject()
                .put("delivered", new JSONArray(installation.delivered))
                .put("read", new JSONArray(installation.read))
                .put("heartbeats", installation.heartbeats.get())
                .put("deleted", installation.deleted));
    }

    /** The installation's notifications after the cursor, oldest first, at most PAGE_SIZE. */
    private JSONObject page(Installation installation, long after) throws Exception {
        JSONArray page = new JSONArray();
        boolean hasMore = false;
        synchronized (installation.notifications) {
            for (JSONObject notification : installation.notifications) {
                if (notification.getLong("cursor") <= after) continue;
                if (page.length() == PAGE_SIZE) {
                    hasMore = true;
                    break;
                }
                page.put(notification);
            }
        }
        return new JSONObject().put("notifications", page).put("hasMore", hasMore);
    }

    /** Pusher's private-channel auth: key, then the HMAC-SHA256 hex of "socket_id:channel". */
    private String sign(String socketId, String channel) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        StringBuilder hex = new StringBuilder(KEY + ":");
        for (byte value : mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    private final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            String socketId = new SecureRandom().nextInt(1_000_000) + "." + new SecureRandom().nextInt(1_000_000);
            socketIds.put(socket, socketId);
            socket.send(event("pusher:connection_established", null,
                    new JSONObject(Map.of("socket_id", socketId, "activity_timeout", 30))));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                JSONObject data = message.optJSONObject("data");
                switch (message.optString("event")) {
                    case "pusher:ping":
                        socket.send(event("pusher:pong", null, new JSONObject()));
                        break;
                    case "pusher:subscribe":
                        String channel = data.getString("channel");
                        Installation installation = byId.get(channel.replaceFirst("^" + CHANNEL_PREFIX, ""));
                        if (installation == null || installation.deleted
                                || !sign(socketIds.get(socket), channel).equals(data.optString("auth"))) {
                            socket.send(event("pusher:error", null,
                                    new JSONObject().put("code", 4009).put("message", "Connection is unauthorized")));
                            break;
                        }
                        subscriptions.put(socket, channel);
                        socket.send(event("pusher_internal:subscription_succeeded", channel, new JSONObject()));
                        break;
                    // pusher:unsubscribe lands here and is ignored in this stub, so the socket
                    // keeps receiving its channel's events; a Pusher server stops sending a
                    // channel's events after pusher:unsubscribe.
                    default:
                        break;
                }
            } catch (Exception error) {
                socket.close(4200, "Invalid message");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            forget(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            forget(socket);
        }

        private void forget(WebSocket socket) {
            socketIds.remove(socket);
            subscriptions.remove(socket);
        }
    }

    /** Pusher sends an event's data as a JSON string. */
    private static String event(String name, String channel, JSONObject data) {
        Map<String, Object> event = new HashMap<>(Map.of("event", name, "data", data.toString()));
        if (channel != null) event.put("channel", channel);
        return new JSONObject(event).toString();
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
