/*
 * Keeps a Pusher-style WebSocket open while push is configured and realtime is enabled. It runs
 * the same sync the periodic worker uses when the service starts, when the default network becomes
 * available, when the socket opens, when a subscription succeeds and when a reconnect fires. The
 * static start and stop methods drive the service. onStartCommand leads to syncAndConnect, connect
 * opens the socket, receive handles its frames, and the close and failure callbacks go through
 * scheduleReconnect, whose delay doubles up to one minute. A heartbeat pings the open socket every
 * 30 seconds.
 */
package ru.melnovio.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Foreground service that keeps one realtime socket open and triggers syncs on start, on network
 * return, on socket open and on reconnect. All socket state is touched from the main handler only:
 * the socket's open, close and failure callbacks post their work to it.
 */
public final class PushConnectionService extends Service {
    private static final int FOREGROUND_ID = 9401;
    private static final long HEARTBEAT_MS = 30_000L;
    private static final long MAX_RECONNECT_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = this::heartbeat;
    /**
     * Set while a sync thread runs, so overlapping triggers start at most one sync at a time.
     */
    private final AtomicBoolean syncInFlight = new AtomicBoolean(false);
    private SecurePushStore store;
    private PushApiClient api;
    private PushNotificationPresenter presenter;
    private WebSocket socket;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Wait before the next reconnect: reset to 2 s on open and on network return, and doubled
     * after each scheduled reconnect up to MAX_RECONNECT_MS.
     */
    private long reconnectDelay = 2_000L;
    /**
     * Set by onDestroy and cleared by onStartCommand; while it is true, connect, heartbeat and
     * scheduleReconnect return without doing anything.
     */
    private boolean stopping;

    /**
     * The periodic worker is enqueued here as well, so syncing also runs on WorkManager's
     * schedule, apart from the socket.
     */
    static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, PushConnectionService.class));
        PushSyncWorker.schedule(context);
    }

    /**
     * Cleanup clears credentials, cancels the periodic work and stops the service. With
     * disableRemote set and a configured store, cleanup goes to disableAsync as its callback, so
     * it runs only when that call invokes it; otherwise it runs at once.
     */
    static void stop(Context context, boolean disableRemote) {
        SecurePushStore store = new SecurePushStore(context);
        Runnable cleanup = () -> {
            store.clearCredentials();
            PushSyncWorker.cancel(context);
            context.stopService(new Intent(context, PushConnectionService.class));
        };
        if (disableRemote && store.configured()) new PushApiClient(context).disableAsync(cleanup);
        else cleanup.run();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushDiagnostics.info("service_created");
        store = new SecurePushStore(this);
        api = new PushApiClient(this);
        presenter = new PushNotificationPresenter(this);
        // A service started with startForegroundService must call startForeground soon after; on
        // Android 10 and later the data-sync type is passed with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(
        FOREGROUND_ID, presenter.serviceNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(FOREGROUND_ID, presenter.serviceNotification());
        registerNetworkCallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without credentials the service stops itself and asks not to be restarted; the
        // START_STICKY below asks the system to recreate it if it is killed.
        if (!store.configured()) {
            PushDiagnostics.info("service_stopped_not_configured");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Cleared on each start so that connect and the reconnect path can run again.
        stopping = false;
        PushDiagnostics.info("service_started realtime=" + store.realtimeEnabled());
        syncAndConnect();
        return START_STICKY;
    }

    private void syncAndConnect() {
        requestSync("service_or_network");
        // Posted so that connect runs on the main handler, where the socket field is read and
        // written.
        handler.post(this::connect);
    }

    private void requestSync(String reason) {
        if (!syncInFlight.compareAndSet(false, true)) {
            PushDiagnostics.info("sync_already_running reason=" + reason);
            return;
        }
        PushDiagnostics.info("sync_started reason=" + reason);
        // The sync runs on its own thread because runSync makes its requests synchronously;
        // finally resets the flag, so a thrown exception cannot block later syncs.
        new Thread(() -> {
            try {
                boolean success = PushSyncWorker.runSync(getApplicationContext());
                PushDiagnostics.info("sync_finished success=" + success + " reason=" + reason);
            } catch (Exception error) {
                PushDiagnostics.warn("sync_failed reason=" + reason, error);
            } finally {
                syncInFlight.set(false);
            }
        }, "melnovio-push-sync").start();
    }

    private void connect() {
        // A non-null socket means a connection is open or still opening, so this guard keeps to
        // one socket; with realtime disabled only the sync path runs.
        if (stopping || socket != null || !store.configured() || !store.realtimeEnabled()) return;
        String endpoint = store.websocketEndpoint();
        // Returns without scheduling a reconnect, so nothing retries until the next start or
        // network return.
        if (endpoint.isBlank()) {
            PushDiagnostics.info("websocket_skipped_missing_endpoint");
            return;
        }
        PushDiagnostics.info("websocket_connecting");
        // The socket is stored before it opens, which lets the listener callbacks compare
        // themselves against it.
        socket = api.webSocketClient().newWebSocket(new Request.Builder()
        .url(endpoint).header("Origin", "https://portal.example").build(), new WebSocketListener() {
        @Override public void onOpen(WebSocket webSocket, Response response) {
                    // onOpen runs on an OkHttp thread, possibly before connect has stored this
                    // socket, so it posts to the handler, which runs after connect. If the socket
                    // field then no longer points at this socket, another connection replaced
                    // it, so this one is closed instead of restarting the heartbeat.
                    handler.post(() -> {
                        if (socket != webSocket) { webSocket.close(1000, "Superseded connection"); return; }
                        // A good open resets the backoff to 2 s and restarts the heartbeat with a
                        // fresh 30 s delay; removing it first keeps only one heartbeat pending.
                        reconnectDelay = 2_000L;
                        handler.removeCallbacks(heartbeat);
                        handler.postDelayed(heartbeat, HEARTBEAT_MS);
                        PushDiagnostics.info("websocket_open http=" + response.code());
                        requestSync("websocket_open");
                    });
                }
        // Frames are handled on the OkHttp thread that delivers them, not posted to the handler.
        @Override public void onMessage(WebSocket webSocket, String text) { receive(webSocket, text); }
        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                    // Cleared only if this socket is still current, so a late callback from an old
                    // socket cannot drop the live one and allow a second connect. Posted, like
                    // onOpen, so a socket that closes or fails at once is still cleared.
                    handler.post(() -> {
                        if (socket == webSocket) socket = null;
                        PushDiagnostics.info("websocket_closed code=" + code + " reason=" + PushDiagnostics.safe(reason));
                        scheduleReconnect();
                    });
                }
        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                    handler.post(() -> {
                        if (socket == webSocket) socket = null;
                        // OkHttp passes a null response when the failure comes before any HTTP
                        // response, for example on a network error or cancel.
                        PushDiagnostics.warn("websocket_failed http=" + (response == null ? "none" : response.code()), error);
                        scheduleReconnect();
                    });
                }
        });
    }

    /**
     * Dispatches on the frame's event name and ignores unknown events. Any exception, including
     * malformed JSON, is logged and dropped, so one bad frame leaves the connection as it is.
     */
    private void receive(WebSocket webSocket, String text) {
        try {
            JSONObject root = new JSONObject(text);
            String event = root.optString("event", "");
            if ("pusher:connection_established".equals(event)) {
                JSONObject data = valueAsJson(root.opt("data"));
                PushDiagnostics.info("reverb_connection_established");
                // The first server frame carries socket_id, which subscribe needs to authorize the
                // private channel.
                subscribe(webSocket, data.optString("socket_id", ""));
            } else if ("pusher_internal:subscription_succeeded".equals(event)) {
                PushDiagnostics.info("reverb_subscription_succeeded");
                requestSync("subscription_succeeded");
            } else if ("pusher:ping".equals(event)) {
                webSocket.send(new JSONObject().put("event", "pusher:pong").put("data", new JSONObject()).toString());
            } else if ("pusher:error".equals(event)) {
                JSONObject data = valueAsJson(root.opt("data"));
                PushDiagnostics.info("reverb_protocol_error code=" + data.optInt("code", 0)
                + " message=" + PushDiagnostics.safe(data.optString("message", "")));
            } else if ("android.notification".equals(event)) {
                JSONObject data = valueAsJson(root.opt("data"));
                String notificationId = data.optString("notification_id", "");
                PushDiagnostics.info("notification_received type=" + PushDiagnostics.safe(data.optString("type", "activity")));
                boolean presented = presenter.present(data);
                PushDiagnostics.info("notification_presented success=" + presented);
                if (presented) {
                    // The new id joins any still pending, and the whole pending list is
                    // acknowledged together; the cursor falls back to the stored one. Only that
                    // snapshot is cleared in the callback, so ids added later stay pending.
                    store.addPendingAck(notificationId); long cursor = data.optLong("cursor", store.lastCursor());
                    ArrayList<String> acknowledgementIds = store.pendingAcks();
                    api.acknowledgeAsync(acknowledgementIds, () -> {
                        store.clearPendingAcks(acknowledgementIds); store.lastCursor(cursor);
                        PushDiagnostics.info("delivery_acknowledged count=" + acknowledgementIds.size());
                    });
                }
            }
        } catch (Exception error) { PushDiagnostics.warn("websocket_message_failed", error); }
    }

    /**
     * A blank socket_id skips subscribing. socketAuth returns its result directly, so it runs on
     * its own thread. A failure closes the socket with code 4001, and the resulting close or
     * failure callback schedules a reconnect.
     */
    private void subscribe(WebSocket webSocket, String socketId) {
        if (socketId.isBlank()) return;
        new Thread(() -> {
            try {
                String channel = "private-android.installation." + store.installationId();
                JSONObject auth = api.socketAuth(socketId, channel);
                JSONObject data = new JSONObject().put("channel", channel).put("auth", auth.getString("auth"));
                webSocket.send(new JSONObject().put("event", "pusher:subscribe").put("data", data).toString());
                PushDiagnostics.info("reverb_subscribe_sent");
            } catch (Exception error) {
                PushDiagnostics.warn("reverb_auth_failed", error);
                webSocket.close(4001, "Authentication failed");
            }
        }, "melnovio-push-auth").start();
    }

    private JSONObject valueAsJson(Object value) throws Exception {
        // Takes data either as a nested object or as text holding JSON; a missing value becomes
        // the text null, which JSONObject rejects with an exception that receive catches.
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject(String.valueOf(value));
    }

    /**
     * OkHttp's send returns false once the socket is closing or its outgoing queue is full. In
     * that case, or on an exception, cancel forces onFailure, which clears the socket and
     * schedules a reconnect. The heartbeat reposts itself on each run until stopping is set or a
     * callback removes it.
     */
    private void heartbeat() {
        if (stopping) return;
        api.heartbeatAsync();
        WebSocket current = socket;
        if (current != null) {
            try {
                boolean accepted = current.send(new JSONObject().put("event", "pusher:ping")
                .put("data", new JSONObject()).toString());
                if (!accepted) { PushDiagnostics.info("websocket_ping_rejected"); current.cancel(); }
            } catch (Exception error) {
                PushDiagnostics.warn("websocket_ping_failed", error);
                current.cancel();
            }
        }
        handler.postDelayed(heartbeat, HEARTBEAT_MS);
    }

    /**
     * Waits the current delay, then syncs and connects, and doubles the delay for next time:
     * repeated failures wait 2, 4, 8, 16 and 32 s, then 60 s each, because 64 s is capped. The
     * heartbeat is removed so the dropped socket is not pinged while waiting. connect's guard
     * ignores the call if a socket was stored meanwhile.
     */
    private void scheduleReconnect() {
        if (stopping) return;
        handler.removeCallbacks(heartbeat);
        long delay = reconnectDelay;
        PushDiagnostics.info("websocket_reconnect_scheduled delay_ms=" + delay);
        handler.postDelayed(() -> {
            requestSync("reconnect");
            connect();
        }, delay);
        reconnectDelay = Math.min(reconnectDelay * 2L, MAX_RECONNECT_MS);
    }

    /**
     * On network return the backoff is reset and syncAndConnect is posted, so the sync and connect
     * run without waiting for a pending delay; registration errors are swallowed.
     */
    private void registerNetworkCallback() {
        connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
                reconnectDelay = 2_000L;
                PushDiagnostics.info("network_available");
                handler.post(PushConnectionService.this::syncAndConnect);
            }
        };
        try { connectivity.registerDefaultNetworkCallback(networkCallback); }
        catch (RuntimeException ignored) {}
    }

    /**
     * stopping is set first and pending handler work is dropped, so the callbacks that close
     * triggers find stopping set and schedule no reconnect.
     */
    @Override public void onDestroy() {
        stopping = true;
        PushDiagnostics.info("service_destroyed");
        handler.removeCallbacksAndMessages(null);
        WebSocket current = socket;
        if (current != null) current.close(1000, "Service stopped");
        socket = null;
        if (connectivity != null && networkCallback != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) {}
        }
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
