/*
 * Fetches message attachments for the web page and then saves or shares them. run checks the JSON
 * request against the current page and the attachment URL. It then hands the download to a single
 * worker thread, which writes the file into a cache folder. Back on the UI thread, a save opens a
 * document picker whose result callback copies the cached file to the chosen place, while a share
 * opens a chooser through a FileProvider URI. The busy flag blocks overlapping requests until
 * finish clears it and reports a message to the page as a DOM event.
 */
package ru.melnovio.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class MessageMediaActions {
    private final ComponentActivity activity;
    private final Supplier<WebView> web;
    private final ActivityResultLauncher<Intent> saveLauncher;
    /**
     * One thread, so downloads and save copies run one at a time and off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean busy;
    /**
     * Carries the downloaded file from the picker launch to its result callback, which takes it
     * and nulls it so a later result cannot reuse it.
     */
    private File pendingSave;

    MessageMediaActions(ComponentActivity activity, Supplier<WebView> web) {
        this.activity = activity;
        this.web = web;
        saveLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    File file = pendingSave;
                    pendingSave = null;
                    // A cancelled picker or missing target sends an empty message, which only
                    // clears busy.
                    if (result.getResultCode() != ComponentActivity.RESULT_OK || result.getData() == null
                            || result.getData().getData() == null || file == null) {
                        finish("");
                        return;
                    }
                    Uri target = result.getData().getData();
                    worker.execute(() -> {
                        try {
                            try (InputStream input = new FileInputStream(file);
                                 OutputStream output = activity.getContentResolver().openOutputStream(target)) {
                                // openOutputStream may return null, which is turned into the
                                // failure message here.
                                if (output == null) throw new IOException();
                                copy(input, output);
                                finish("Файл сохранён");
                            }
                        } catch (Exception e) {
                            finish("Не удалось сохранить файл");
                        }
                    });
                }
        );
    }

    void run(String payload) {
        // A second request while one is in progress is dropped with no message.
        if (busy) return;
        try {
            JSONObject request = new JSONObject(payload);
            Uri url = Uri.parse(request.getString("url"));
            String action = request.getString("action");
            Uri origin = Uri.parse(web.get().getUrl());
            // Only attachment files of the own site, requested from a page of that site
            boolean allowed = "https".equals(origin.getScheme())
                    && "portal.example".equals(origin.getHost())
                    && "https".equals(url.getScheme())
                    && "portal.example".equals(url.getHost())
                    && url.getPort() == -1
                    && url.getUserInfo() == null
                    && url.getQuery() == null
                    && url.getPath().matches("/account/messages/attachments/[0-9]+/file")
                    && (action.equals("save") || action.equals("share"));
            // Any rejected request returns without setting busy or notifying the page. For
            // example, "/account/messages/attachments/42/file" passes, but a trailing segment
            // fails because matches needs the whole path. A port of -1 means the URL names no
            // explicit port.
            if (!allowed) return;
            busy = true;
            // The WebView's cookies for that URL are passed on, so OkHttp sends the same session
            // as the page.
            String cookies = CookieManager.getInstance().getCookie(url.toString());
            worker.execute(() -> download(url, cookies, action));
        } catch (Exception e) {
            finish("Не удалось открыть вложение");
        }
    }

    private void download(Uri url, String cookies, String action) {
        File output = null;
        try {
            File directory = new File(activity.getCacheDir(), "message-share");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException();
            File[] stale = directory.listFiles();
            if (stale != null) {
                // Files not modified for 24 hours (86,400,000 ms) are pruned on every download.
                long expired = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
                for (File item : stale) if (item.lastModified() < expired) item.delete();
            }
            // With redirects off, a 3xx reply counts as unsuccessful and fails below, so content
            // only comes from the checked URL.
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .callTimeout(10, TimeUnit.MINUTES)
                    .build();
            try (Response response = client.newCall(new Request.Builder()
                    .url(url.toString())
                    .header("Cookie", cookies == null ? "" : cookies)
                    .build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) throw new IOException();
                // Parameters are cut off, so "image/png; x=y" becomes "image/png". A missing
                // header gives "", which falls to the default branch and fails.
                String type = response.header("Content-Type", "").split(";")[0];
                String extension;
                switch (type) {
                    case "image/jpeg": extension = ".jpg"; break;
                    case "image/png": extension = ".png"; break;
                    case "image/webp": extension = ".webp"; break;
                    case "video/mp4": extension = ".mp4"; break;
                    default: throw new IOException();
                }
                // createTempFile adds a unique middle part, so parallel or repeated downloads
                // never share a name.
                output = File.createTempFile("MelnoVio-", extension, directory);
                try (InputStream input = response.body().byteStream();
                     OutputStream file = new FileOutputStream(output)) {
                    copy(input, file);
                }
                // The temp file is copied into an effectively final variable so the UI lambda can
                // capture it.
                File ready = output;
                activity.runOnUiThread(() -> {
                    try {
                        if (action.equals("save")) {
                            pendingSave = ready;
                            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType(type)
                                    .putExtra(Intent.EXTRA_TITLE, ready.getName());
                            saveLauncher.launch(create);
                            return;
                        }
                        // The authority has to match a FileProvider registered under that name
                        // that covers this cache folder, otherwise getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".message-files",
                                ready
                        );
                        Intent share = new Intent(Intent.ACTION_SEND)
                                .setType(type)
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Setting ClipData lets the read-permission flag reach the receiving app
                        // for this URI.
                        share.setClipData(ClipData.newRawUri("Вложение", uri));
                        activity.startActivity(Intent.createChooser(share, "Поделиться файлом"));
                        // Sharing ends once the chooser is shown. The cached file stays until the
                        // 24-hour pruning removes it.
                        finish("");
                    } catch (Exception e) {
                        finish("Не удалось открыть приложение для файла");
                    }
                });
            }
        } catch (Exception e) {
            // The temp file is deleted only if it was already created. Earlier failures leave
            // output null.
            if (output != null) output.delete();
            finish("Не удалось загрузить вложение. Проверьте подключение и вход в аккаунт.");
        }
    }

    // Copies the stream, refusing files larger than 250 MB
    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            // The limit is 262,144,000 bytes. It is checked before writing, so the chunk that
            // crosses it is never written.
            if (total > 250L * 1024 * 1024) throw new IOException("File limit");
            output.write(buffer, 0, read);
        }
    }

    private void finish(String message) {
        activity.runOnUiThread(() -> {
            busy = false;
            // busy is cleared even after the activity is destroyed, but the page is not told.
            if (activity.isDestroyed()) return;
            // JSONObject.quote turns the message into a quoted, escaped JavaScript string literal.
            web.get().evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('melnovio:media-action',{detail:{message:"
                            + JSONObject.quote(message) + "}}))",
                    null
            );
        });
    }

    void destroy() {
        // shutdownNow interrupts a running task and discards queued ones.
        worker.shutdownNow();
    }
}
