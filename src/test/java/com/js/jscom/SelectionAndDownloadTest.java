/*
 * Drives a started MainActivity through Robolectric in two ways. The selection test plays the
 * page's side by calling the object registered as local_obj directly, then checks the bottom bar
 * and the clipboard. The download tests serve a body from a local HttpServer, load it into the
 * showing window, and inspect the generated page and the shadow DownloadManager. Each test starts
 * its own activity and server through JobSupport, and stops the server at the end.
 */
package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.bossturban.webviewmarker.TextSelectionController;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.JavaScriptInterface;
import com.js.jscom.window.ZDWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/** Jobs the page's JavaScript starts, driven from the Java half the page calls: text selection and downloads. */
@RunWith(RobolectricTestRunner.class)
public class SelectionAndDownloadTest {

    /**
     * Long-press "select text" starts the selection script; the page's reports
     * through local_obj open the copy bar, whose Copy copies the selected text and ends the
     * selection; the page's endSelectionMode closes the bar.
     */
    @Test
    public void pageSelectionOpensCopyBarThatCopiesAndCloses() throws Exception {
        MainActivity a = JobSupport.start();
        ZDWebView wv = a.getWebView();
        // An unknown-type hit result with no extra makes the long press land on plain page
        // content; the popup item at index 1 is then tapped.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        wv.onLongClick(wv);
        PageToolsTest.tapPopupItem(1);
        // Selection starts through evaluated JavaScript, so the last script evaluated must contain
        // the start call.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("__tss.start("));

        // Later steps call this interface object the way the page's script would.
        TextSelectionController page = (TextSelectionController) shadowOf(wv).getJavascriptInterface("local_obj");
        page.startSelectionMode();
        // The selected text is a URL, which is why the Goto action is expected to be enabled
        // below.
        page.selectionChanged("0:0|0:18", "http://a.example/x", "10,20,200,20", true);
        // Idling lets the posted UI updates run before the bar is checked.
        JobSupport.idle(100);
        View bar = a.getBottomBarFragment().getView();
        View copy = bar.findViewById(R.id.bottombar_copylayout_copy);
        assertTrue(copy.isShown());
        assertTrue(bar.findViewById(R.id.bottombar_copylayout_goto).isEnabled());
        assertEquals("http://a.example/x", wv.getSelectedText());
        copy.performClick();
        JobSupport.idle(1000);
        assertEquals("http://a.example/x", PageToolsTest.clipboard());
        // Copy both fills the clipboard and leaves selection mode, and removes the copy layout, so
        // the lookup returns null.
        assertFalse(wv.isInSelectionMode());
        assertNull(bar.findViewById(R.id.bottombar_copylayout_copy));

        page.startSelectionMode();
        // Plain text instead of a URL leaves Goto disabled.
        page.selectionChanged("0:0|0:2", "文字", "10,20,30,20", true);
        JobSupport.idle(100);
        assertTrue(bar.findViewById(R.id.bottombar_copylayout_copy).isShown());
        assertFalse(bar.findViewById(R.id.bottombar_copylayout_goto).isEnabled());
        // Closing comes from the page this time, with no Copy tap.
        page.endSelectionMode();
        JobSupport.idle(1000);
        assertNull(bar.findViewById(R.id.bottombar_copylayout_copy));
    }

    /**
     * A download content type gives the download page; its button's Java half
     * local_obj.download(url) queues a system download with the web view's cookies and opens the
     * downloads screen.
     */
    @Test
    public void downloadTypeShowsDownloadPageWhoseButtonQueuesDownload() throws Exception {
        HttpServer server = JobSupport.server();
        // The 2048-byte body is never read; only the content type marks the response as a
        // download.
        server.createContext("/f.zip", ex -> JobSupport.reply(ex, "application/zip", new byte[2048]));
        String url = JobSupport.url(server, "/f.zip");
        MainActivity a = JobSupport.start();
        BrowserWindow w = a.getShowingWindow();
        JobSupport.load(w, url);
        String html = w.getNowPage().getHtml();
        // The page names the file and its URL instead of showing the body.
        assertTrue(html, html.contains("f.zip") && html.contains(url));

        // The download path runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This cookie must come back as a "cookie" header on the queued request.
        android.webkit.CookieManager.getInstance().setCookie(url, "k=v");
        JavaScriptInterface page = (JavaScriptInterface) shadowOf(a.getWebView()).getJavascriptInterface("local_obj");
        page.download(url);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = Shadow.extract(dm);
        // Exactly one request is queued per download call.
        assertEquals(1, sdm.getRequestCount());
        DownloadManager.Request request = sdm.getRequest(0);
        ShadowDownloadManager.ShadowRequest sr = Shadow.extract(request);
        assertEquals(url, sr.getUri().toString());
        assertTrue(sr.getRequestHeaders().contains(Pair.create("cookie", "k=v")));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, next.getAction());
        server.stop(0);
    }

    /** An HTML body over 500,000 bytes is not read into a page but offered as a download. */
    @Test
    public void hugeBodyIsOfferedAsDownload() throws Exception {
        HttpServer server = JobSupport.server();
        // 600,000 bytes is 100,000 over the limit, served as text/html so that only the size
        // decides.
        byte[] big = new byte[600_000];
        Arrays.fill(big, (byte) 'a');
        server.createContext("/big.html", ex -> JobSupport.reply(ex, "text/html", big));
        String url = JobSupport.url(server, "/big.html");
        MainActivity a = JobSupport.start();
        BrowserWindow w = a.getShowingWindow();
        JobSupport.load(w, url);
        String html = w.getNowPage().getHtml();
        assertNotNull(html);
        // The page lists the file name and URL, not 600,000 characters of body.
        assertTrue(html, html.contains("big.html") && html.contains(url));
        server.stop(0);
    }
}
