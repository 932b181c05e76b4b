package com.js.jscom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.js.jscom.preference.SettingActivity;
import com.js.jscom.window.BrowserWindow;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The browser tests' loopback site (127.0.0.1, port 0), which records every request, and the way
 * they start the app with an intent of their own and wait for pages. The server also serves as an
 * HTTP proxy: a request whose target is a full URL asks for basic proxy credentials first.
 */
final class ShellSupport {

    /** One request as the server saw it. */
    static final class Req {
        /**
         * Each field holds the first value of its header and is null when the request lacks that
         * header.
         */
        final String method, uri, cookie, ua, referer, proxyAuth, body;

        Req(HttpExchange ex, String body) {
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            ua = ex.getRequestHeaders().getFirst("User-Agent");
            referer = ex.getRequestHeaders().getFirst("Referer");
            proxyAuth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
            this.body = body;
        }
    }

    /**
     * The server's dispatcher thread adds while the test thread reads, so the list must tolerate
     * concurrent access.
     */
    final List<Req> requests = new CopyOnWriteArrayList<>();
    /**
     * /slow blocks on this latch until close() counts it down, or for at most 20 s.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private final HttpServer server;

    ShellSupport() throws Exception {
        // Port 0 lets the system pick a free port, so url() and port() must read it back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // A thumbnail needs a sized web view, which Robolectric's never is.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_UseViewCache", false).commit();
        // The static copy is switched off as well, and close() sets it back to true.
        ReflectionHelpers.setStaticField(SettingActivity.class, "isUseViewCache", false);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int port() {
        return server.getAddress().getPort();
    }

    /** The requests whose target ends with the path. */
    long count(String path) {
        return requests.stream().filter(r -> r.uri.endsWith(path)).count();
    }

    Req last() {
        // Throws IndexOutOfBoundsException when no request has arrived yet.
        return requests.get(requests.size() - 1);
    }

    void close() {
        // Releases any /slow request before the server stops, so its thread does not hang for 20
        // s.
        slow.countDown();
        server.stop(0);
        ReflectionHelpers.setStaticField(SettingActivity.class, "isUseViewCache", true);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        // The body is read before any branch, so the 407 and 404 requests are recorded as well,
        // with their bodies.
        Req req = new Req(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(req);
        String path = ex.getRequestURI().getPath();
        String type = "text/html; charset=utf-8";
        byte[] body;
        if (req.uri.startsWith("http") && req.proxyAuth == null) {
            ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"p\"");
            // A length of -1 sends no body.
            ex.sendResponseHeaders(407, -1);
            ex.close();
            return;
        } else if (path.equals("/404")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        } else if (path.equals("/gbk")) {
            type = "text/html";
            // The header names no charset, so the page's only charset is the meta tag's GBK.
            body = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gbk\">"
                    + "<title>中文标题</title></head><body><p>中文正文</p></body></html>").getBytes("GBK");
        } else if (path.equals("/wml")) {
            type = "text/vnd.wap.wml";
            body = ("<?xml version=\"1.0\"?><wml><card title=\"卡片\"><p><anchor>提交<go href=\"/w2\" method=\"get\">"
                    + "<postfield name=\"x\" value=\"1\"/></go></anchor></p></card></wml>").getBytes(StandardCharsets.UTF_8);
        } else {
            if (path.equals("/set")) ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            if (path.equals("/slow")) {
                try {
                    // An interrupt is swallowed and the page is served anyway.
                    slow.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            String form = path.equals("/form") ? "<form action=\"/submit\" method=\"post\"><input name=\"q\"/>"
                    + "<input type=\"submit\" value=\"搜索\"/></form>" : "";
            // The title is "T" plus the path: "/a" gives "T/a", so tests can tell pages apart.
            body = ("<html><head><title>T" + path + "</title></head><body><p>页" + path + "</p>" + form
                    + "<a href=\"/b\">b</a></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Grants the permissions, starts MainActivity with the intent and waits for its first page. */
    static MainActivity start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        // setClass changes the caller's intent in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class))
                .setup().get();
        Launch.waitForPage(activity.getShowingWindow());
        return activity;
    }

    /** Runs the main looper until the condition holds (at most 10 s) and asserts it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 25 ms is the 10 s bound, not counting the time spent idling.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // what the load thread posts right after the condition turns true
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test if the condition never became true.
        assertTrue(condition.call());
    }

    /** Loads the URL into the window as a step of the test's setup and waits until it shows. */
    static void load(BrowserWindow w, String url) throws Exception {
        w.loadUrl(url);
        waitFor(() -> url.equals(w.getUrl()));
    }
}
