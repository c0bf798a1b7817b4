/*
 * Robolectric tests for how menu screens 03 to 05 handle PDF links. A PDF already in the Download
 * folder opens through a FileProvider content URI; a missing one is left to the WebView, fetched
 * by DownloadManager, and opened when the completion broadcast arrives. Every test shares one
 * folder under target/storage, which setUp points external storage at and empties, so no test's
 * files reach the next. The tests also check that other links stay in the WebView and that a
 * FileProvider error appears as a toast.
 */
package com.obdevan.mygpib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfDownloadTest {
    static final List<Class<? extends AppCompatActivity>> SCREENS =
            Arrays.asList(Menu03Activity.class, Menu04Activity.class, Menu05Activity.class);
    // FileProvider keeps its roots across tests: give them all one storage folder
    static final File storage = new File("target/storage").getAbsoluteFile();
    File downloads;

    @Before
    public void setUp() {
        // Points both the storage root and the public directories at the shared folder, so the
        // Download directory becomes a subfolder of storage.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Empties Download so that a PDF left by an earlier test is not found and opened by
        // mistake.
        for (File old : downloads.listFiles()) old.delete();
    }

    static WebView webViewOf(Class<? extends AppCompatActivity> screen) {
        // setupActivity takes the screen through creation to resume before its WebView is fetched.
        return Robolectric.setupActivity(screen).findViewById(R.id.webview);
    }

    /**
     * Builds a main-frame GET request with a user gesture and no headers, so the request-based
     * shouldOverrideUrlLoading overload can be driven with the same URL as the string one.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Consumes the next started activity and checks that it views the PDF through the provider's
     * download path, with read permission granted and the new-task flag set. Only these two flag
     * bits are compared, so other flags may also be set.
     */
    static void assertOpensPdf(String name) {
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.obdevan.mygpib.provider/download/" + name), view.getData());
        assertEquals("application/pdf", view.getType());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, view.getFlags() & flags);
    }

    @Test
    public void downloadedPdfOpensThroughFileProvider() throws IOException {
        String url = "http://portal.example/files/jadwal.pdf";
        // The file exists before the click, so both overloads must open it at once instead of
        // downloading it.
        new File(downloads, "jadwal.pdf").createNewFile();
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            WebView webView = webViewOf(screen);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertOpensPdf("jadwal.pdf");
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            assertOpensPdf("jadwal.pdf");
        }
    }

    @Test
    public void otherLinksStayInWebView() throws IOException {
        // x.pdf sits in storage itself, one level above Download, so the encoded ..%2F link must
        // not reach it.
        new File(storage, "x.pdf").createNewFile();
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            WebView webView = webViewOf(screen);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // baru.pdf is not in Download, so this link is left to the WebView.
            assertFalse(client.shouldOverrideUrlLoading(webView, "http://portal.example/files/baru.pdf"));
            assertFalse(client.shouldOverrideUrlLoading(webView, request("http://portal.example/files/..%2Fx.pdf")));
            assertFalse(client.shouldOverrideUrlLoading(webView, "http://portal.example/index.php?var1=2"));
        }
        // None of the three links may start an activity on any screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void downloadIsQueuedAndOpensWhenComplete() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            // each screen's own file: the receivers of the screens before stay registered
            String name = screen.getSimpleName() + ".pdf";
            String url = "http://portal.example/files/" + name;
            // The cookie stored for the URL must reach the request as a cookie header, ahead of
            // User-Agent.
            CookieManager.getInstance().setCookie(url, "sesi=42");
            WebView webView = webViewOf(screen);
            // Returns false because the file is not present yet; the WebView's download listener
            // then takes over.
            assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
            int toasts = ShadowToast.shownToastCount();
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "Agen/1.0",
                    "attachment; filename=\"" + name + "\"", "application/pdf", 1024);

            // The newest request is the last one, because requests from earlier screens remain
            // queued.
            DownloadManager.Request request = manager.getRequest(manager.getRequestCount() - 1);
            assertEquals(name, shadowOf(request).getTitle());
            assertEquals("Downloading file...", shadowOf(request).getDescription());
            assertEquals("application/pdf", shadowOf(request).getMimeType());
            assertEquals(Arrays.asList(Pair.create("cookie", "sesi=42"), Pair.create("User-Agent", "Agen/1.0")),
                    shadowOf(request).getRequestHeaders());
            assertEquals(Uri.fromFile(new File(downloads, name)), shadowOf(request).getDestination());
            // Each download shows two toasts: the named "Downloading" toast first, then "Download
            // on progress..." last.
            assertEquals(toasts + 2, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.showedToast("Downloading '" + name + "'"));
            assertEquals("Download on progress...", ShadowToast.getTextOfLatestToast());

            // The test creates the file where DownloadManager would write it, then sends the
            // completion broadcast. Idling the main looper delivers that broadcast to the
            // receiver.
            new File(downloads, name).createNewFile();
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
            assertOpensPdf(name);
            // Only one viewer is started for the broadcast.
            assertNull(shadowOf(app).getNextStartedActivity());
            new File(downloads, name).delete();
        }
    }

    @Test
    public void repeatedDownloadsOpenOnceAndNotAfterDestroy() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://portal.example/files/ulang.pdf";
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(screen).setup();
            WebView webView = controller.get().findViewById(R.id.webview);
            assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
            // Two downloads of the same file, with no content disposition, must still open it only
            // once.
            for (int i = 0; i < 2; i++) {
                shadowOf(webView).getDownloadListener().onDownloadStart(url, "Agen/1.0", null, "application/pdf", 1024);
            }
            new File(downloads, "ulang.pdf").createNewFile();
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            shadowOf(Looper.getMainLooper()).idle();
            assertOpensPdf("ulang.pdf");
            assertNull(shadowOf(app).getNextStartedActivity());

            // After destroy, the screen's receiver must no longer react to completion broadcasts.
            controller.destroy();
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedActivity());
            new File(downloads, "ulang.pdf").delete();
        }
    }

    @Test
    public void fileProviderFailureIsShownAsToast() throws IOException {
        // a Download folder that the provider's paths do not cover
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(storage, "other").toPath());
        File outside = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        outside.mkdirs();
        new File(outside, "lama.pdf").createNewFile();
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            WebView webView = webViewOf(screen);
            // Returns true because the file exists, but building its content URI fails, and the
            // exception's message is shown as the toast.
            assertTrue(shadowOf(webView).getWebViewClient()
                    .shouldOverrideUrlLoading(webView, "http://portal.example/files/lama.pdf"));
            assertEquals("Failed to find configured root that contains "
                    + new File(outside, "lama.pdf").getCanonicalPath(), ShadowToast.getTextOfLatestToast());
        }
        // Nothing is opened when the URI cannot be built.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
