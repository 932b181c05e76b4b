/*
 * Drives page loads in the app under Robolectric against the loopback site held by ShellSupport.
 * That site records each request it receives, and last() reads back its cookie, user agent, target
 * URI and proxy credentials. Every test loads through load, which starts a load on a BrowserWindow
 * and polls until the listener hands back a WebPage; the site is closed after each test. The cases
 * cover titles and charset decoding, error pages for HTTP failures and refused connections,
 * per-window cookie stores, and per-window user agent and proxy settings.
 */
package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.WebPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

/** Page loading through WebCore (the per-window UA and proxy included) against a loopback site. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadingTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own site, and close shuts
     * it down afterwards.
     */
    private final ShellSupport site = new ShellSupport();

    public PageLoadingTest() throws Exception {
    }

    @After
    public void close() {
        site.close();
    }

    /** Loads the URL as a script step does and returns the page its listener gets. */
    private static WebPage load(BrowserWindow w, String url) throws Exception {
        AtomicReference<WebPage> page = new AtomicReference<>();
        // The listener may be called off the test thread, so the page is handed over through an
        // AtomicReference.
        w.loadUrl(url, page::set);
        ShellSupport.waitFor(() -> page.get() != null);
        return page.get();
    }

    @Test
    public void pageLoadsIntoTheWindowWithItsTitleAndGbkDecodesByItsMetaTag() throws Exception {
        BrowserWindow w = Launch.start().getShowingWindow();
        WebPage page = load(w, site.url("/a"));
        // Identity, not equality: the page given to the listener must be the very object the
        // window now shows.
        assertTrue(page == w.getNowPage());
        assertEquals("T/a", page.getTitle());
        assertTrue(page.getHtml().contains("页/a"));

        // The /gbk page is served in GBK, so its Chinese title and body match only if the decoder
        // took the charset from the meta tag.
        page = load(w, site.url("/gbk"));
        assertEquals("中文标题", page.getTitle());
        assertTrue(page.getHtml().contains("中文正文"));
    }

    @Test
    public void failedRequestsGiveTheErrorPage() throws Exception {
        BrowserWindow w = Launch.start().getShowingWindow();
        WebPage page = load(w, site.url("/404"));
        assertTrue(page.isLoadErrorPage());
        assertEquals(site.url("/404"), page.getUrl());
        assertTrue(page.getHtml().contains("错误信息：HTTP 404"));

        // Binds any free port and releases it at once, so the URL below points at a port nothing
        // listens on and the connection fails without any HTTP status.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closed + "/x";
        page = load(w, refused);
        assertTrue(page.isLoadErrorPage());
        // The error page keeps the URL that was requested.
        assertEquals(refused, page.getUrl());
        assertEquals("网页无法打开", page.getTitle());
    }

    @Test
    public void cookieSetByAResponseGoesOnlyWithItsWindowsRequests() throws Exception {
        MainActivity a = Launch.start();
        BrowserWindow first = a.getShowingWindow();
        BrowserWindow second = a.newWindow(false);
        Launch.waitForPage(second);
        load(first, site.url("/set"));
        load(first, site.url("/c1"));
        // The cookie set by /set in the first window goes out on that window's next request.
        assertEquals("sid=42", site.last().cookie);
        load(second, site.url("/c2"));
        // The second window keeps its own store, so the same site gets no cookie from it.
        assertNull(site.last().cookie);
        assertEquals(1, first.getCookieStore().getCookies().size());
        assertTrue(second.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void windowUaAndProxyReachItsRequests() throws Exception {
        MainActivity a = Launch.start();
        BrowserWindow w = a.getShowingWindow();
        BrowserWindow other = a.newWindow(false);
        Launch.waitForPage(other);
        w.getSetting().setUA("JobsTest/1.0");
        load(w, site.url("/ua"));
        assertEquals("JobsTest/1.0", site.last().ua);

        // the site is its own proxy: a full URL as target asks for credentials first
        w.getSetting().setProxy("127.0.0.1", site.port(), "u", "p");
        WebPage page = load(w, "http://target.test/p");
        assertEquals("T/p", page.getTitle());
        // Through a proxy the request line carries the absolute URL, which is how the site tells
        // this request from a direct one.
        assertEquals("http://target.test/p", site.last().uri);
        // Basic credentials built from the user name and password given to setProxy.
        assertEquals("Basic dTpw", site.last().proxyAuth);
        assertEquals("JobsTest/1.0", site.last().ua);

        load(other, site.url("/direct"));
        assertEquals("/direct", site.last().uri);
        // The other window goes direct, with a plain path as its URI, and keeps its default UA, so
        // both settings stay with the window they were set on.
        assertNotEquals("JobsTest/1.0", site.last().ua);
    }
}
