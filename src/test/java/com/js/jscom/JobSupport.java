package com.js.jscom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.js.jscom.preference.SettingActivity;
import com.js.jscom.window.BrowserWindow;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Shared by the job tests: the app started as Launch starts it, and a loopback HTTP server. */
final class JobSupport {

    /**
     * Starts the app with setting_UseViewCache off: Robolectric's WebView keeps a 0x0 frame, so
     * the page snapshot ZDWebView.saveStateTo draws when another page binds cannot be made. The
     * setting is read once into SettingActivity, whose statics outlive a test, so its copy is set
     * as the settings screen's listener would set it.
     */
    static MainActivity start() throws Exception {
        // commit() writes synchronously, so the value is in place before Launch.start reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_UseViewCache", false).commit();
        Field useViewCache = SettingActivity.class.getDeclaredField("isUseViewCache");
        useViewCache.setAccessible(true);
        // A null receiver, because the field is static.
        useViewCache.setBoolean(null, false);
        return Launch.start();
    }

    static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves an HTML page at path; returns its URL. */
    static String page(HttpServer server, String path, String html) {
        server.createContext(path, ex -> reply(ex, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)));
        return url(server, path);
    }

    static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // The length is the byte count, which for UTF-8 text can be larger than the character
        // count; it must match what is written.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Loads url in the window and waits for the page. */
    static void load(BrowserWindow window, String url) throws InterruptedException {
        window.loadUrl(url);
        Launch.waitForPage(window);
    }

    /** Runs the main looper and its clock for about ms milliseconds, in real time as well. */
    static void idle(long ms) throws InterruptedException {
        // Each round advances the looper clock by 20 ms and also sleeps 20 ms, so background
        // threads that post back in real time get to run. The final idle drains what became due.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JobSupport() {
    }
}
