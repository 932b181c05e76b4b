package com.js.jscom;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.js.jscom.preference.SettingActivity;
import com.js.jscom.utils.AppLifeHelper;
import com.js.jscom.utils.DeviceUtil;
import com.js.jscom.window.BrowserWindow;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the app for the tests, drives its menus and serves pages on loopback. */
public class MainScreenSupport {

    /**
     * As in a new process: Robolectric keeps static fields between tests while each test has a
     * new Application and data folder, so the DbAdapter and AppLifeHelper singletons and the
     * cached device id are made again. Page snapshots are off (the web view is 0x0).
     */
    public static void freshProcess() throws Exception {
        set(DbAdapter.class, "instance", null);
        set(AppLifeHelper.class, "lifecycleCallbacks", null);
        set(AppLifeHelper.class, "isInited", false);
        set(AppLifeHelper.class, "isAppInBackground", false);
        ((List<?>) get(AppLifeHelper.class, "lifeListeners")).clear();
        set(DeviceUtil.class, "loadedDeviceID", null);
        set(SettingActivity.class, "isUseViewCache", false);
    }

    /** Page snapshots back to their default for the test classes that follow in this JVM. */
    public static void restore() throws Exception {
        set(SettingActivity.class, "isUseViewCache", true);
    }

    static MainActivity start() throws Exception {
        return Launch.start();
    }

    /**
     * Reads a static field; the null receiver allows only static fields.
     */
    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A boxed value is unwrapped for a primitive field. A null for a primitive field throws
        // IllegalArgumentException.
        f.set(null, value);
    }

    static DbAdapter db() {
        // The singleton is built from the current Application; freshProcess clears it so each test
        // gets its own.
        return DbAdapter.getInstanse(RuntimeEnvironment.getApplication()).open();
    }

    /** Runs the main looper, its clock included (delayed posts), until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds: about 8 s of real time and 20 s of looper clock. The assert below
        // fails the test if the condition never holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the bottom bar's menu button, then the grid item with this label. */
    static void menu(MainActivity main, int label) {
        main.findViewById(R.id.bottombar_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.fragment_menu_gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            // The grid's items must be the label strings themselves; they are compared with
            // equals.
            if (main.getString(label).equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No item matched; the failure message is the label text.
        fail(main.getString(label));
    }

    /** Taps a spinner button (MySpinnerButton / MySpinnerImageButton) and an item of its popup. */
    static void pick(View spinner, int item) {
        spinner.performClick();
        // The latest popup is the spinner's, and its content view is taken to be the item
        // ListView. The item is a position in it.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the URL in the showing window and waits until it has loaded. */
    static BrowserWindow open(MainActivity main, String url) throws InterruptedException {
        BrowserWindow window = main.getShowingWindow();
        window.clickEnterSite(url);
        waitForPage(window, url);
        return window;
    }

    /** Waits until the window shows the Site page of the URL (the progress stays below 100: no WebView renders it). */
    static void waitForPage(BrowserWindow window, String url) throws InterruptedException {
        // The title check waits for the Site page itself; the URL alone can match before the load
        // finishes.
        waitFor(() -> url.equals(window.getUrl()) && window.getTitle().startsWith("页面"));
    }

    /** The row a bookmark list shows for the URL, or null. */
    public static View bookmarkRow(ExpandableListView list, String url) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // A null convertView makes each row new, so rows are not reused across groups.
                View row = adapter.getChildView(g, c, false, null, list);
                if (url.equals(((TextView) row.findViewById(R.id.BookmarkRow_Url)).getText().toString()))
                    return row;
            }
        }
        return null;
    }

    /** Base of the tests: a fresh process and a running site per test. */
    public abstract static class FreshProcessAndSite {
        protected Site site;

        @Before
        public void fresh() throws Exception {
            site = new Site();
            freshProcess();
        }

        @After
        public void stopSite() throws Exception {
            // Stop with no delay, without waiting for open exchanges.
            site.server.stop(0);
            // Turns page snapshots back on so that later test classes in this JVM see the default.
            restore();
        }
    }

    /** A loopback server answering every path with a page titled "页面" + path; it records "User-Agent URI" per request. */
    static class Site {
        final HttpServer server;
        final List<String> seen = new CopyOnWriteArrayList<>();

        Site() throws Exception {
            // Port 0 picks a free port; url() reads it back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Recorded before replying, so a request is in seen by the time its page loads. A
                // missing User-Agent is recorded as "null".
                seen.add(exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestURI());
                byte[] body = ("<html><head><title>页面" + exchange.getRequestURI().getPath() + "</title></head><body>内容</body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // The length is the UTF-8 byte count, not the string length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }
    }
}
