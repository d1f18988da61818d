/*
 * Robolectric tests run the app's push code against PushServerStub on a local port: the page
 * bridge turning push on and off, the WorkManager sync paging through notifications, a sync whose
 * acknowledgement fails on a bare MockWebServer, and PushConnectionService receiving one
 * notification over the socket. Each test gets a fresh stub, installation and WorkManager, and the
 * stub is closed afterwards. Results are checked in SecurePushStore, in the stub's Installation
 * sets and in Robolectric shadows, waiting through TestSupport.await for background threads.
 */
package ru.melnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.melnovio.stub.PushServerStub;

/** Push on and off, periodic sync and realtime delivery, each against the push server stub. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built over the test's own application, and the assertions expect it to see the credentials,
     * cursor and pending acknowledgements that the app's code saved.
     */
    private final SecurePushStore store = new SecurePushStore(app);
    private PushServerStub stub;
    private PushServerStub.Installation installation;

    @Before
    public void startTheStub() throws Exception {
        // With port 0, MockWebServer takes any free port, so each test gets its own server and a
        // cursor counter that starts again at 1.
        stub = new PushServerStub(0);
        installation = stub.createInstallation();
        // Runs before each test so the activity, PushSyncWorker.schedule and work() all use a
        // WorkManager bound to this test's application.
        TestSupport.startWorkManager();
    }

    @After
    public void stopTheStub() throws Exception {
        stub.close();
    }

    @Test
    public void bridgeTurnsPushOnAndOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is the object the page's JavaScript would call; the test takes it from the
        // WebView's shadow under BRIDGE_NAME and calls it directly.
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf((android.webkit.WebView)
                activity.findViewById(R.id.web_view)).getJavascriptInterface(MainActivity.BRIDGE_NAME);

        bridge.enablePush(stub.credentials(installation).toString());
        assertTrue(store.configured());
        assertEquals(installation.id, store.installationId());
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(PushConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // work() reads the unique work named melnovio-push-sync, and enabling push must leave it
        // scheduled.
        assertFalse(work().get(0).getState().isFinished());

        bridge.disablePush();
        // getNextStoppedService removes the intent it returns, so the first non-null one is kept
        // here for the assertion below instead of being asked for again.
        AtomicReference<Intent> stopped = new AtomicReference<>();
        TestSupport.await(() -> stopped.compareAndSet(null, shadowOf(app).getNextStoppedService()) && stopped.get() != null);
        assertEquals(PushConnectionService.class.getName(), stopped.get().getComponent().getClassName());
        assertTrue(installation.deleted);
        assertFalse(store.configured());
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    }

    @Test
    public void workManagerSyncShowsEveryPageOnceAndMovesTheCursor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        store.saveCredentials(stub.credentials(installation));
        // PAGE_SIZE + 2 is 12, so the sync needs two pages: ten with hasMore true, then two.
        int count = PushServerStub.PAGE_SIZE + 2;
        long last = 0;
        for (int index = 0; index < count; index++) {
            // With a fresh stub the cursors run from 1 to 12, so last ends as 12.
            last = stub.addNotification(installation, "message", "Title " + index, "Body", "/account/messages").getLong("cursor");
        }
        PushSyncWorker.schedule(app);
        // The platform reports a validated network, which the work's CONNECTED constraint waits for.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
        // Copied to an effectively final local for the lambda; the store reaches it only once both
        // pages have been handled.
        long cursor = last;
        TestSupport.await(() -> store.lastCursor() == cursor);
        assertEquals(count, installation.delivered.size());
        // The count must be exactly 12, so no notification was posted twice across the two pages.
        assertEquals(count, posted().size());
        assertTrue(store.pendingAcks().isEmpty());
    }

    @Test
    public void aFailedAcknowledgementKeepsTheCursor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer serves queued responses in order whatever the path: the first request
            // gets one page holding n5 at cursor 5, and the next, the acknowledgement, gets 500.
            server.enqueue(new MockResponse().setBody("{\"notifications\":[{\"notification_id\":\"n5\",\"cursor\":5}],\"hasMore\":false}"));
            server.enqueue(new MockResponse().setResponseCode(500));
            store.saveCredentials(new JSONObject().put("token", "t").put("sync_url", server.url("/api/push/notifications/sync")));
            assertFalse(PushSyncWorker.runSync(app));
            // n5 was shown but not acknowledged, so the cursor stays 0 and n5 waits in pendingAcks
            // for a later run.
            assertEquals(0, store.lastCursor());
            assertEquals(List.of("n5"), store.pendingAcks());
            assertEquals(1, posted().size());
        }
    }

    @Test
    public void serviceJoinsTheChannelAndAcknowledgesRealtimeNotifications() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        store.saveCredentials(stub.credentials(installation));
        // startCommand(0, 1) delivers a start with no flags and start id 1, as a first
        // startService would.
        ServiceController<PushConnectionService> service = Robolectric.buildService(PushConnectionService.class).create().startCommand(0, 1);
        try {
            // Joined, and the syncs that joining starts are done, so the notification comes by socket.
            TestSupport.await(() -> logged("sync_started reason=subscription_succeeded")
                    + logged("sync_already_running reason=subscription_succeeded") == 1
                    && logged("sync_started") == logged("sync_finished") + logged("sync_failed"));
            String id = stub.addNotification(installation, "review_comment", "Отзыв", "Новый отзыв", "/reviews/4").getString("notification_id");
            TestSupport.await(() -> installation.delivered.contains(id));
            assertEquals(1, logged("notification_received type=review_comment"));
            // The notification is looked up by id.hashCode(); with a fresh stub the id is n1, so
            // the key is 110 * 31 + 49 = 3459.
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id.hashCode());
            assertEquals("Отзыв", shown.extras.getString(Notification.EXTRA_TITLE));
            TestSupport.await(() -> store.pendingAcks().isEmpty());
        } finally {
            service.destroy();
        }
    }

    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("melnovio-push-sync").get();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static long logged(String prefix) {
        // Takes a snapshot of the tag's log before streaming because the app logs from other
        // threads while await polls; matching is by prefix, so "sync_started" also counts
        // "sync_started reason=…".
        return List.copyOf(ShadowLog.getLogsForTag(PushDiagnostics.TAG)).stream().filter(item -> item.msg.startsWith(prefix)).count();
    }
}
