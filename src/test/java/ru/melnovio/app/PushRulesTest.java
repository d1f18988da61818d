package ru.melnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules that push delivery rests on: the store, the presenter and the diagnostics log. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SecurePushStore store = new SecurePushStore(app);

    @Test
    public void diagnosticsLogSanitisedLines() {
        PushDiagnostics.info("sync_failed url=https://portal.example/api?token=1\nBearer abc");
        PushDiagnostics.warn("websocket_failed", new IOException("secret"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(PushDiagnostics.TAG);
        assertEquals("sync_failed url=[url] Bearer [redacted]", logs.get(0).msg);
        assertEquals("websocket_failed type=IOException", logs.get(1).msg);
    }

    @Test
    public void storeKeepsAcksAddedMeanwhileAndSeesEachIdOnce() throws Exception {
        assertFalse(store.configured());
        store.saveCredentials(new JSONObject().put("token", "t").put("sync_url", "https://portal.example/api/push/notifications/sync"));
        assertTrue(store.configured());

        store.addPendingAck("a");
        ArrayList<String> sent = store.pendingAcks();
        store.addPendingAck("b");
        store.clearPendingAcks(sent);
        assertEquals(List.of("b"), store.pendingAcks());

        assertTrue(store.markSeen("n1"));
        assertFalse(store.markSeen("n1"));

        store.clearCredentials();
        assertFalse(store.configured());
        assertNull(store.token());
    }

    @Test
    public void presenterPicksTheChannelAndGuardsTheLink() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotificationPresenter presenter = new PushNotificationPresenter(app);
        assertEquals("melnovio_messages", present(presenter, "m", "message_review", "/account/messages/1").getChannelId());
        assertEquals("melnovio_community", present(presenter, "c", "review_comment", "/reviews/2").getChannelId());
        Notification other = present(presenter, "o", "moderation", "//evil.example/x");
        assertEquals("melnovio_moderation", other.getChannelId());
        assertEquals("https://portal.example/notifications",
                shadowOf(other.contentIntent).getSavedIntent().getDataString());

        JSONObject longTitle = new JSONObject().put("notification_id", "l").put("title", "x".repeat(300));
        assertTrue(presenter.present(longTitle));
        assertEquals(120, notification("l").extras.getString(Notification.EXTRA_TITLE).length());

        assertFalse(presenter.present(new JSONObject().put("title", "no id")));
        assertFalse(presenter.present(new JSONObject().put("notification_id", "m")));
    }

    private Notification present(PushNotificationPresenter presenter, String id, String type, String link) throws Exception {
        assertTrue(presenter.present(new JSONObject().put("notification_id", id).put("type", type).put("deep_link", link)));
        return notification(id);
    }

    private Notification notification(String id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id.hashCode());
    }
}
