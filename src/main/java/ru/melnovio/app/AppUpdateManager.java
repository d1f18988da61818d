/*
 * Downloads an APK update through the system DownloadManager and hands the finished file to the
 * package installer, accepting only an https URI with one fixed host and path. The pending
 * download id and the build version code that started it are kept in private SharedPreferences, so
 * a download outlives the activity. start() drops a record left by another build and registers the
 * completion receiver, and stop() unregisters it. A completion broadcast whose id matches the
 * stored one leads to the installer or clears the record. When install permission is missing, the
 * settings screen opens and onResume retries once permission is granted.
 */
package ru.melnovio.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

final class AppUpdateManager {
    private static final String TAG = "MelnoVioUpdate";
    private static final String TRUSTED_HOST = "portal.example";
    private static final String DOWNLOAD_PATH = "/mobile-app/download";
    private static final String PREFERENCES = "melnovio_android";
    private static final String PENDING_DOWNLOAD_ID = "app_update_download_id";
    private static final String PENDING_DOWNLOAD_SOURCE_VERSION = "app_update_download_source_version";

    private final ComponentActivity activity;
    private final DownloadManager downloadManager;
    private final SharedPreferences preferences;
    /**
     * Guards against registering or unregistering the receiver twice, since start and stop may
     * each be called repeatedly.
     */
    private boolean receiverRegistered;
    /**
     * Set only by openInstaller when it sends the user to the settings screen, and read by
     * onResume to resume the install.
     */
    private boolean waitingForInstallPermission;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // With no stored id and no extra, both sides are -1 and match, but finishDownload(-1)
            // then does nothing because status(-1) returns -1.
            if (completedId == pendingDownloadId()) {
                finishDownload(completedId);
            }
        }
    };

    AppUpdateManager(ComponentActivity activity) {
        this.activity = activity;
        // May be null, so every method that uses it checks for null first.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    void start() {
        // Runs on every start, even when the receiver is already registered, so an upgrade is
        // noticed on the first start after it.
        discardPreviousVersionDownload();
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // ContextCompat supplies the export flag on platform levels whose registerReceiver has no
        // flags parameter.
        ContextCompat.registerReceiver(activity, downloadReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
    }

    void stop() {
        if (!receiverRegistered) return;
        try {
            // Throws IllegalArgumentException if the receiver is not registered; catching it keeps
            // stop safe to repeat.
            activity.unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        receiverRegistered = false;
    }

    void onResume() {
        // If permission is still missing, the flag stays set and a later resume tries again.
        if (!waitingForInstallPermission || !canInstallPackages()) return;
        waitingForInstallPermission = false;
        openInstaller(pendingDownloadId());
    }

    void download(Uri uri) {
        if (!isTrustedDownload(uri) || downloadManager == null) return;

        long pendingId = pendingDownloadId();
        // With no stored id, status returns -1, so none of the checks below match and a fresh
        // download is enqueued.
        int pendingStatus = status(pendingId);
        if (pendingStatus == DownloadManager.STATUS_PENDING
                || pendingStatus == DownloadManager.STATUS_RUNNING
                || pendingStatus == DownloadManager.STATUS_PAUSED) {
            Toast.makeText(activity, R.string.update_download_active, Toast.LENGTH_SHORT).show();
            return;
        }
        // A finished download is reused instead of being fetched again.
        if (pendingStatus == DownloadManager.STATUS_SUCCESSFUL) {
            openInstaller(pendingId);
            return;
        }
        // Reached for a failed download or a stored id that DownloadManager no longer knows
        // (status -1); the old entry and record are dropped before enqueueing.
        if (pendingId >= 0L) {
            try {
                downloadManager.remove(pendingId);
            } catch (RuntimeException ignored) {
            }
            clearPendingDownload();
        }

        try {
            // The file name carries the running build's code, e.g. "MelnoVio-update-9.apk" for
            // VERSION_CODE 9.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(activity.getString(R.string.update_download_title))
                    .setDescription(activity.getString(R.string.update_download_description))
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setDestinationInExternalFilesDir(
                            activity,
                            Environment.DIRECTORY_DOWNLOADS,
                            "MelnoVio-update-" + BuildConfig.VERSION_CODE + ".apk"
                    );
            long id = downloadManager.enqueue(request);
            // Saves the id with the version code so discardPreviousVersionDownload can spot a
            // record made by another build; preferences are written only after enqueue succeeds,
            // so a failed request leaves no record.
            preferences.edit()
                    .putLong(PENDING_DOWNLOAD_ID, id)
                    .putInt(PENDING_DOWNLOAD_SOURCE_VERSION, BuildConfig.VERSION_CODE)
                    .apply();
            Log.i(TAG, "update_download_started");
            Toast.makeText(activity, R.string.update_download_started, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException exception) {
            Log.w(TAG, "update_download_failed type=" + exception.getClass().getSimpleName());
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Statuses other than successful or failed leave the record in place, so a later download()
     * call still sees it.
     */
    private void finishDownload(long id) {
        int status = status(id);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            Log.i(TAG, "update_download_completed");
            openInstaller(id);
        } else if (status == DownloadManager.STATUS_FAILED) {
            clearPendingDownload();
            Log.w(TAG, "update_download_failed status=failed");
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void openInstaller(long id) {
        // id is -1 when no record exists, for example when onResume runs after the record was
        // cleared.
        if (id < 0L || downloadManager == null) return;
        if (!canInstallPackages()) {
            // Set before the settings screen opens so the next onResume can finish the install.
            waitingForInstallPermission = true;
            Toast.makeText(activity, R.string.update_install_permission, Toast.LENGTH_LONG).show();
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())
                ));
            } catch (ActivityNotFoundException | SecurityException exception) {
                // Cleared because no settings screen opened, so onResume must not retry.
                waitingForInstallPermission = false;
                Toast.makeText(activity, R.string.update_installer_unavailable, Toast.LENGTH_LONG).show();
            }
            return;
        }

        Uri fileUri;
        try {
            // A missing file and a lookup exception are both handled as null below.
            fileUri = downloadManager.getUriForDownloadedFile(id);
        } catch (RuntimeException exception) {
            fileUri = null;
        }
        if (fileUri == null) {
            // Clearing the record lets the next download() enqueue a fresh copy.
            clearPendingDownload();
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
            return;
        }

        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(fileUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(install);
            Log.i(TAG, "update_installer_opened");
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(activity, R.string.update_installer_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canInstallPackages() {
        // Below API 26 there is no per-app install permission, so it always counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private long pendingDownloadId() {
        return preferences.getLong(PENDING_DOWNLOAD_ID, -1L);
    }

    private void clearPendingDownload() {
        preferences.edit()
                .remove(PENDING_DOWNLOAD_ID)
                .remove(PENDING_DOWNLOAD_SOURCE_VERSION)
                .apply();
    }

    /**
     * For example, a record stored by VERSION_CODE 9 is removed on the first start of build 10; a
     * record with an id but no version reads -1 and is removed too.
     */
    private void discardPreviousVersionDownload() {
        long pendingId = pendingDownloadId();
        int sourceVersion = preferences.getInt(PENDING_DOWNLOAD_SOURCE_VERSION, -1);
        if (pendingId < 0L || sourceVersion == BuildConfig.VERSION_CODE) return;
        if (downloadManager != null) {
            try {
                downloadManager.remove(pendingId);
            } catch (RuntimeException ignored) {
            }
        }
        clearPendingDownload();
    }

    /**
     * Returns a DownloadManager STATUS_* value, or -1 for no id, no manager, no row, a missing
     * column or a query exception.
     */
    private int status(long id) {
        if (id < 0L || downloadManager == null) return -1;
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) return -1;
            int column = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return column >= 0 ? cursor.getInt(column) : -1;
        } catch (RuntimeException exception) {
            return -1;
        }
    }

    /**
     * Scheme and host compare ignoring case, but the path must match exactly, so
     * "/mobile-app/download/" is rejected; query and fragment are not part of getPath and are not
     * checked.
     */
    boolean isTrustedDownload(Uri uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && TRUSTED_HOST.equalsIgnoreCase(uri.getHost())
                && DOWNLOAD_PATH.equals(uri.getPath());
    }
}
