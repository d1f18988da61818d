package ru.melnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.melnovio.stub.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @Test
    public void opensTheSiteAndRetriesAfterAMainFrameError() {
        MainActivity activity = controller.setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://portal.example/", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        View panel = activity.findViewById(R.id.offline_panel);
        assertEquals(View.GONE, panel.getVisibility());

        shadow.getWebViewClient().onReceivedError(web, request("https://portal.example/cdn/a.js", false), null);
        assertEquals(View.GONE, panel.getVisibility());
        shadow.getWebViewClient().onReceivedError(web, request("https://portal.example/", true), null);
        assertEquals(View.VISIBLE, panel.getVisibility());

        int reloads = shadow.getReloadInvocations();
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(reloads + 1, shadow.getReloadInvocations());
    }

    @Test
    public void showsAndRemovesTheFullscreenVideo() {
        MainActivity activity = controller.setup().get();
        WebChromeClient chrome = shadowOf((WebView) activity.findViewById(R.id.web_view)).getWebChromeClient();
        ViewGroup container = activity.findViewById(R.id.fullscreen_container);
        View video = new View(activity);

        chrome.onShowCustomView(video, () -> {});
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));

        chrome.onHideCustomView();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void handsThePickedFileToThePageAndNoneOnCancel() throws Exception {
        installFileChooserParsing();
        MainActivity activity = controller.setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, chooserParams()));
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Выберите файл", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_GET_CONTENT,
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        Uri file = Uri.parse("content://media/external/images/7");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.get());

        picked.set(new Uri[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, chooserParams());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    @Test
    public void notificationTapLoadsItsLinkAndMarksItRead() throws Exception {
        try (PushServerStub stub = new PushServerStub(0)) {
            TestSupport.startWorkManager();
            PushServerStub.Installation installation = stub.createInstallation();
            Context context = controller.get().getApplicationContext();
            new SecurePushStore(context).saveCredentials(stub.credentials(installation));
            shadowOf(controller.get().getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            MainActivity activity = controller.setup().get();
            WebView web = activity.findViewById(R.id.web_view);

            assertTrue(new PushNotificationPresenter(context).present(new JSONObject()
                    .put("notification_id", "n42").put("type", "message").put("deep_link", "/account/messages/3")));
            Notification posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
            assertEquals("https://portal.example/account/messages/3", shadowOf(web).getLastLoadedUrl());
            TestSupport.await(() -> installation.read.contains("n42"));

            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/account")));
            assertEquals("https://portal.example/account/messages/3", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void updateLinkDownloadsOnceAndOpensTheInstaller() {
        MainActivity activity = controller.setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        WebResourceRequest update = request(BuildConfig.WEB_BASE_URL + BuildConfig.UPDATE_PATH, true);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, update));
        assertEquals(1, shadowOf(downloads).getRequestCount());
        long id = activity.getSharedPreferences("melnovio_android", Context.MODE_PRIVATE)
                .getLong("app_update_download_id", -1L);
        DownloadManager.Request queued = shadowOf(downloads).getRequest(id);
        assertEquals(Uri.parse("https://portal.example/mobile-app/download"), shadowOf(queued).getUri());

        shadowOf(queued).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, update);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Обновление уже загружается", ShadowToast.getTextOfLatestToast());

        shadowOf(queued).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void dropsADownloadOfAnOlderBuildOnStart() {
        Context context = controller.get().getApplicationContext();
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://portal.example/mobile-app/download")));
        context.getSharedPreferences("melnovio_android", Context.MODE_PRIVATE).edit()
                .putLong("app_update_download_id", id).putInt("app_update_download_source_version", 8).commit();
        controller.setup();
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void otherLinksStayInTheWebView() {
        MainActivity activity = controller.setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://evil.example" + BuildConfig.UPDATE_PATH, true)));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://portal.example/account", true)));
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Robolectric has no WebView provider, which parses a chooser's result on a device; this one
     * gives the picked Uri for RESULT_OK and null otherwise.
     */
    private static void installFileChooserParsing() throws Exception {
        ClassLoader loader = WebView.class.getClassLoader();
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider", false, loader);
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics", false, loader);
        Object parsing = Proxy.newProxyInstance(loader, new Class<?>[] {statics}, (proxy, method, args) ->
                (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        Field instance = Class.forName("android.webkit.WebViewFactory", true, loader).getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, Proxy.newProxyInstance(loader, new Class<?>[] {provider}, (proxy, method, args) -> parsing));
    }

    private static WebChromeClient.FileChooserParams chooserParams() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            }
        };
    }
}
