package ru.melnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The site's attachment host is served from this machine: the JVM's default proxy points at a
 * MockWebServer that tunnels to itself with a certificate for the site's host, which the JVM's
 * default trust store holds for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageMediaActionsTest {
    private static final String ATTACHMENT = "https://portal.example/account/messages/attachments/17/file";
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private final MockWebServer site = new MockWebServer();
    private final ProxySelector previousProxy = ProxySelector.getDefault();
    private MainActivity activity;
    private WebView web;

    @Before
    public void serveTheSiteHost() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("portal.example").build();
        site.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        site.start();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("site", certificate.certificate());
        File store = File.createTempFile("trust", ".p12");
        try (FileOutputStream output = new FileOutputStream(store)) {
            trusted.store(output, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(site.getHostName(), site.getPort())));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.web_view);
        CookieManager.getInstance().setCookie("https://portal.example", "session=s1");
    }

    @After
    public void restore() throws IOException {
        ProxySelector.setDefault(previousProxy);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        site.shutdown();
    }

    @Test
    public void savesTheAttachmentWhereTheUserChose() throws Exception {
        serve("image/png");
        bridge().mediaAction("{\"url\":\"" + ATTACHMENT + "\",\"action\":\"save\"}");
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("CONNECT", site.takeRequest().getMethod());
        RecordedRequest download = site.takeRequest();
        assertEquals("/account/messages/attachments/17/file", download.getPath());
        assertEquals("session=s1", download.getHeader("Cookie"));

        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/png", create.getType());
        File chosen = File.createTempFile("chosen", ".png");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        TestSupport.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("Файл сохранён"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("melnovio:media-action"));
        assertArrayEquals(IMAGE, Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void sharesTheAttachmentThroughTheFileProvider() throws Exception {
        serve("image/jpeg; charset=binary");
        bridge().mediaAction("{\"url\":\"" + ATTACHMENT + "\",\"action\":\"share\"}");
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", shared.getScheme());
        assertEquals("ru.melnovio.app.message-files", shared.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File cached = new File(new File(activity.getCacheDir(), "message-share"), shared.getLastPathSegment());
        assertArrayEquals(IMAGE, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void ignoresRequestsFromOtherPagesOrForOtherPaths() throws Exception {
        bridge().mediaAction("{\"url\":\"https://portal.example/account/messages/attachments/17/../../avatar\",\"action\":\"save\"}");
        web.loadUrl("https://evil.example/");
        bridge().mediaAction("{\"url\":\"" + ATTACHMENT + "\",\"action\":\"save\"}");
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, site.getRequestCount());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aRejectedDownloadReportsTheErrorAndLeavesNoFile() throws Exception {
        serve("text/html");
        bridge().mediaAction("{\"url\":\"" + ATTACHMENT + "\",\"action\":\"save\"}");
        TestSupport.await(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Не удалось загрузить вложение"));
        assertArrayEquals(new File[0], new File(activity.getCacheDir(), "message-share").listFiles());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    private void serve(String contentType) {
        site.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders());
        site.enqueue(new MockResponse().setHeader("Content-Type", contentType).setBody(new okio.Buffer().write(IMAGE)));
    }

    private MainActivity.Bridge bridge() {
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }
}
