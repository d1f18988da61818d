/*
 * Fetches missed notifications page by page, shows them, acknowledges them and advances the stored
 * cursor. It runs either as a periodic WorkManager job or directly from the connection service
 * through runSync. Acknowledgements left over from earlier runs are sent first, and the cursor is
 * saved only when no acknowledgement is still pending.
 */
package ru.melnovio.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushSyncWorker extends Worker {
    private static final String WORK_NAME = "melnovio-push-sync";

    public PushSyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try {
            // A false result or any exception asks WorkManager to retry.
            return runSync(getApplicationContext()) ? Result.success() : Result.retry();
        } catch (Exception error) {
            return Result.retry();
        }
    }

    static boolean runSync(Context context) throws Exception {
        SecurePushStore store = new SecurePushStore(context);
        // An unconfigured store counts as success, so the job does not retry.
        if (!store.configured()) return true;
        PushApiClient api = new PushApiClient(context);
        flushAcks(store, api);
        long cursor = store.lastCursor();
        PushNotificationPresenter presenter = new PushNotificationPresenter(context);
        // At most four pages per run; the loop ends early on an empty page or when hasMore is
        // false or missing.
        for (int page = 0; page < 4; page++) {
            JSONObject response = api.sync(cursor);
            JSONArray notifications = response.optJSONArray("notifications");
            if (notifications == null || notifications.length() == 0) break;
            long maximumCursor = cursor;
            for (int index = 0; index < notifications.length(); index++) {
                JSONObject notification = notifications.getJSONObject(index);
                String id = notification.optString("notification_id", "");
                if (presenter.present(notification)) store.addPendingAck(id);
                // An item without a cursor keeps the running maximum: from cursor 100 with items
                // at 101 and 120, maximumCursor becomes 120 and the next page asks from 120.
                maximumCursor = Math.max(maximumCursor, notification.optLong("cursor", maximumCursor));
            }
            // A failed acknowledgement ends the run with false and leaves the cursor unchanged, so
            // a retry fetches the same page again.
            if (!flushAcks(store, api)) return false;
            if (store.pendingAcks().isEmpty()) {
                store.lastCursor(maximumCursor);
                cursor = maximumCursor;
            }
            if (!response.optBoolean("hasMore", false)) break;
        }
        return true;
    }

    static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
        PushSyncWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints).build();
        // UPDATE keeps a single periodic job under WORK_NAME and updates it rather than adding a
        // second; the job runs every 15 minutes while a network is connected.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    /**
     * True when nothing is pending or the server accepted all pending ids, which are then cleared;
     * false leaves them stored for the next attempt.
     */
    private static boolean flushAcks(SecurePushStore store, PushApiClient api) {
        ArrayList<String> ids = store.pendingAcks();
        if (ids.isEmpty()) return true;
        if (!api.acknowledge(ids)) return false;
        store.clearPendingAcks(ids);
        return true;
    }
}
