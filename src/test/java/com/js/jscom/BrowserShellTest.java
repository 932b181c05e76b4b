/*
 * Robolectric tests drive MainActivity and its BrowserWindow against the loopback site held in the
 * site field. They then check window state, web view content, history rows, notifications and the
 * requests the site recorded. Most tests start an activity, load a page through ShellSupport and
 * poll until the window's URL reaches the expected value, because loading finishes asynchronously.
 * The top and bottom helpers find bar buttons inside the activity's fragments. A few tests build
 * PageCacheView, ScaleableFrameLayout or WebViewPager2 on their own to check drawing and touch
 * rules without any window.
 */
package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.js.jscom.inputsite.InputSiteActivity;
import com.js.jscom.script.EnterSiteScript;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.utils.HtmlDownloader;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.views.PageCacheView;
import com.js.jscom.views.ScaleableFrameLayout;
import com.js.jscom.views.WebViewPager2;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.JavaScriptInterface;
import com.js.jscom.window.ZDWebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The browser shell's jobs against a loopback site. */
@RunWith(RobolectricTestRunner.class)
public class BrowserShellTest {
    /**
     * Gives each test a fresh folder for the script list and the cached page picture; JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The recorded requests of this site (requests, last(), count) let tests check method, body
     * and referer. JUnit makes a new test instance per test, so each test gets its own site.
     */
    private final ShellSupport site = new ShellSupport();

    /**
     * The throws clause lets the initializer of site throw a checked exception, which Java allows
     * only when every constructor declares it.
     */
    public BrowserShellTest() throws Exception {
    }

    @After
    public void close() {
        // Runs after every test, passing or failing, so no site outlives its test.
        site.close();
    }

    /**
     * The fragment must already have a view, so call this only after the activity has started.
     */
    private static View bottom(MainActivity a, int id) {
        return a.getBottomBarFragment().getView().findViewById(id);
    }

    private static View top(MainActivity a, int id) {
        return a.getTopBarFragment().getView().findViewById(id);
    }

    /** Waits until the newest history row is the url. */
    private static void waitForNewestHistory(MainActivity a, String url) throws Exception {
        // Polls until the first row of history page 1, which is newest first, holds url in column
        // 2. The cursor is closed on each poll by try-with-resources.
        ShellSupport.waitFor(() -> {
            try (Cursor c = DbAdapter.getInstanse(a).fetchHistory(1)) {
                return c.moveToFirst() && url.equals(c.getString(2));
            }
        });
    }

    /** App.onCreate unpacks home.html into the data folder and makes the script channel. */
    @Test
    public void appStartUnpacksHomePageAndMakesNotificationChannel() {
        // The unpacked file is deleted first, so the length check below proves that onCreate
        // writes it again rather than finding an old copy.
        File home = new File(App.getHomeFileDataPath());
        assertTrue(home.delete());
        // Calls onCreate a second time on the already started application, now with the home file
        // gone.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(home.length() > 0);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("jscom_script"));
    }

    /** A VIEW intent opens its URL in a window; a script file sent later lands in the script list. */
    @Test
    public void viewIntentOpensUrlAndScriptFileGoesToScriptList() throws Exception {
        String url = site.url("/a");
        MainActivity a = ShellSupport.start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        BrowserWindow w = a.getShowingWindow();
        // The load is asynchronous, so the checks below wait until the window's URL has changed.
        ShellSupport.waitFor(() -> url.equals(w.getUrl()));
        assertEquals(1, a.getAllWindowsCount());
        assertEquals("T/a", w.getTitle());
        // The web view is fed the window's stored HTML through loadDataWithBaseURL, and the two
        // must match.
        assertEquals(w.getNowPage().getHtml(), shadowOf(a.getWebView()).getLastLoadDataWithBaseURL().data);

        // A .zds list with one EnterSiteScript, written by ZDScriptFactory, stands in for a script
        // file another app sends.
        File list = tmp.newFile("list.zds");
        ArrayList<ZDScript> scripts = new ArrayList<>();
        scripts.add(new EnterSiteScript(site.url("/b")));
        assertTrue(ZDScriptFactory.writeListToFile(new ZDScriptManager(null, null, scripts, null), list));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(list)));
        // The script joins the current window's manager, and the window count of 1 shows that no
        // second window was opened for the file URI.
        ShellSupport.waitFor(() -> w.getScriptManager().size() == 1);
        assertEquals(1, a.getAllWindowsCount());
    }

    /** Each window's notification brings that window forward. */
    @Test
    public void eachWindowsNotificationBringsThatWindowForward() throws Exception {
        MainActivity a = Launch.start();
        // Window 0 gets the text 一, and a new window opened with newWindow(false) gets 二.
        MyUtils.notice(a, a.getShowingWindow(), "一", "一");
        MyUtils.notice(a, a.newWindow(false), "二", "二");
        for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The notification text tells which window it belongs to: 二 maps to index 1 and
            // anything else to 0.
            int window = "二".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()) ? 1 : 0;
            // The saved content intent must carry that window's index in ActivedWindowIndex; -1
            // means the extra is missing.
            assertEquals(window, shadowOf(n.contentIntent).getSavedIntent().getIntExtra(MainActivity.ActivedWindowIndex, -1));
        }
    }

    /** The address button opens the input screen; the address it returns loads with history. */
    @Test
    public void typedAddressLoadsInTheShowingWindow() throws Exception {
        MainActivity a = Launch.start();
        BrowserWindow w = a.getShowingWindow();
        top(a, R.id.topbar_address_but).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(InputSiteActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The url extra is empty here, while the home page is showing.
        assertEquals("", asked.intent.getStringExtra("url"));

        // what InputSiteActivity.finishAndReturnUrl gives back for a typed address without scheme
        Intent typed = new Intent().setData(Uri.parse("127.0.0.1:" + site.port() + "/typed")).putExtra("isNewWindow", false);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, typed);
        // Lets posted main-thread work run for 200 ms so the result handling can start the load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShellSupport.waitFor(() -> site.url("/typed").equals(w.getUrl()));
        assertEquals(1, a.getAllWindowsCount());
        // After loading, the address button shows the page title, not the URL.
        assertEquals("T/typed", ((TextView) top(a, R.id.topbar_address_but)).getText().toString());
        // Back becomes enabled because the home page now lies behind /typed.
        assertTrue(bottom(a, R.id.bottombar_back).isEnabled());
        waitForNewestHistory(a, site.url("/typed"));
    }

    /**
     * A tapped link loads in the window with the page as referer. A tel: link goes to other
     * apps (startActivityIfNeeded, which Robolectric does not record) and loads nothing.
     */
    @Test
    public void followedLinkLoadsWithRefererAndOtherSchemesGoToOtherApps() throws Exception {
        MainActivity a = Launch.start();
        BrowserWindow w = a.getShowingWindow();
        ShellSupport.load(w, site.url("/a"));
        ZDWebView wv = a.getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // True means the window took over the link, so the load below comes from the window, not
        // the web view.
        assertTrue(client.shouldOverrideUrlLoading(wv, site.url("/b")));
        ShellSupport.waitFor(() -> site.url("/b").equals(w.getUrl()));
        assertEquals(site.url("/a"), site.last().referer);

        // Request count before the tel: link; an equal count afterwards shows nothing was fetched.
        int sent = site.requests.size();
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:10086"));
        assertEquals(site.url("/b"), w.getUrl());
        assertEquals(sent, site.requests.size());
    }

    /** The page's form and WML anchor hand their JSON to the bridge, which submits them. */
    @Test
    public void formAndWmlAnchorSubmitThroughTheBridge() throws Exception {
        MainActivity a = Launch.start();
        BrowserWindow w = a.getShowingWindow();
        ShellSupport.load(w, site.url("/form"));
        // The page's submit handler returns dealform(this), which passes the form as JSON to the
        // bridge.
        assertTrue(w.getNowPage().getHtml().contains("return dealform(this)"));
        // local_obj is the name under which the bridge is registered in the web view.
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(a.getWebView()).getJavascriptInterface("local_obj");
        String form = "{index:0,btnStr:'搜索',url:'" + site.url("/submit") + "',method:'post',inputs:[{name:'q',value:'中文'}]}";
        // form returns false, so the form's own submit is cancelled by the returned value, and the
        // window sends the request instead.
        assertFalse(bridge.form(form));
        ShellSupport.waitFor(() -> site.url("/submit").equals(w.getUrl()));
        assertEquals("POST", site.last().method);
        // The input 中文 arrives as its UTF-8 bytes, percent-encoded in a form body.
        assertEquals("q=%E4%B8%AD%E6%96%87", site.last().body);

        ShellSupport.load(w, site.url("/wml"));
        // The title is taken from the WML card.
        assertEquals("卡片", w.getTitle());
        assertTrue(w.getNowPage().getHtml().contains("dealanchor(this)"));
        bridge.anchorForm("{index:0,btnStr:'提交',url:'" + site.url("/w2") + "',method:'get',inputs:[{name:'x',value:'1'}]}");
        // A get submission appends its inputs to the query string, so /w2 becomes /w2?x=1.
        ShellSupport.waitFor(() -> site.url("/w2?x=1").equals(w.getUrl()));
        assertEquals("GET", site.last().method);
    }

    /** Removing form inputs by name removes each of them, side by side too. */
    @Test
    public void removingFormInputsByNameRemovesEachOfThem() {
        // Two pairs named a sit next to each other, the case where removing entries while walking
        // the list can skip one.
        List<NameValuePair> inputs = new ArrayList<>(Arrays.asList(new BasicNameValuePair("a", "1"),
                new BasicNameValuePair("a", "2"), new BasicNameValuePair("b", "3")));
        MyUtils.removeNameFormInputs(inputs, "a");
        assertEquals(1, inputs.size());
        assertEquals("b", inputs.get(0).getName());
    }

    /** Back and forward on the bottom bar show the cached pages without a request. */
    @Test
    public void backAndForwardShowCachedPages() throws Exception {
        MainActivity a = Launch.start();
        BrowserWindow w = a.getShowingWindow();
        ShellSupport.load(w, site.url("/a"));
        // Request count after /a loaded; it must be unchanged after going back and forward.
        int sent = site.requests.size();
        bottom(a, R.id.bottombar_back).performClick();
        ShellSupport.waitFor(() -> BrowserWindow.getHomeUrl().equals(w.getUrl()));
        // Back is disabled at the home page, since nothing lies before it.
        assertFalse(bottom(a, R.id.bottombar_back).isEnabled());
        assertTrue(bottom(a, R.id.bottombar_forward).isEnabled());
        // The going-back step shows the cached HTML of the home page rather than fetching it.
        assertEquals(w.getNowPage().getHtml(), shadowOf(a.getWebView()).getLastLoadDataWithBaseURL().data);

        bottom(a, R.id.bottombar_forward).performClick();
        ShellSupport.waitFor(() -> site.url("/a").equals(w.getUrl()));
        assertEquals("T/a", w.getTitle());
        assertTrue(bottom(a, R.id.bottombar_back).isEnabled());
        assertEquals(sent, site.requests.size());
    }

    /**
     * A window whose first page finishes before newWindowImpl adds it to the window list
     * still finishes that page, history included.
     */
    @Test
    public void firstPageFinishedBeforeTheWindowIsListedGoesToHistory() throws Exception {
        MainActivity a = Launch.start();
        // the list as newWindowImpl has it between the window's constructor and allWindows.add
        ReflectionHelpers.setField(a, "allWindows", new ArrayList<BrowserWindow>());
        // The constructor starts the load itself; the window is not kept, since only the history
        // row is checked.
        new BrowserWindow(a, site.url("/early"));
        waitForNewestHistory(a, site.url("/early"));
    }

    /** A page saved as the home page keeps an address that is no URI and a data: image as they are. */
    @Test
    public void pageSavedAsHomeKeepsAddressesItCannotFetch() throws Exception {
        File home = new File(App.getHomeFileDataPath());
        // startDownload with true writes over the home file, so its bytes are saved here and
        // restored in finally.
        byte[] before = Files.readAllBytes(home.toPath());
        try {
            HtmlDownloader.startDownload("http://127.0.0.1:9/p/", "<html><body><p>" + "x".repeat(200)
                    + "</p><img src=\"a b.png\"><img src=\"data:image/png;base64,AAAA\"></body></html>", true);
            String saved = new String(Files.readAllBytes(home.toPath()), StandardCharsets.UTF_8);
            // The relative src a b.png is joined onto the base as plain text even though the space
            // makes it no valid URI.
            assertTrue(saved, saved.contains("src=\"http://127.0.0.1:9/p/a b.png\""));
            assertTrue(saved, saved.contains("src=\"data:image/png;base64,AAAA\""));
        } finally {
            Files.write(home.toPath(), before);
        }
    }

    /** A swipe preview set to no picture drops the picture it showed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipePreviewWithoutPictureDropsTheOldOne() throws Exception {
        // Native graphics mode lets bitmaps really decode and canvases keep real matrices.
        PageCacheView preview = new PageCacheView(Robolectric.buildActivity(Activity.class).setup().get());
        File png = tmp.newFile("page.cache");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes a 4x4 PNG that serves as the page picture file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        preview.setImagePath(png.getPath());
        // The picture is shown by the first child, an ImageView.
        ImageView image = (ImageView) preview.getChildAt(0);
        assertNotNull(image.getDrawable());
        preview.setImagePath(null);
        // The drawable stays in place, but its bitmap has been dropped, so the old picture is no
        // longer held.
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** A swipe preview drawing its own background leaves the canvas unscaled for its children. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipePreviewDrawingItselfDoesNotScaleItsChildrenTwice() {
        ScaleableFrameLayout frame = new ScaleableFrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        // Half scale around the origin, so a canvas left scaled would have a non-identity matrix.
        frame.scale(0.5f, 0.5f, 0, 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        frame.onDraw(canvas);
        // onDraw must restore the canvas before returning; children drawn afterwards would
        // otherwise be scaled a second time.
        assertTrue(canvas.getMatrix().isIdentity());
    }

    /** A sideways drag toward a page the window does not have does not move the pager. */
    @Test
    public void refusedSwipeDoesNotPage() {
        WebViewPager2 pager = new WebViewPager2(Robolectric.buildActivity(Activity.class).setup().get());
        // A gate that refuses both the next and the previous page and any horizontal scroll.
        pager.setDragGate(new WebViewPager2.DragGate() {
            public boolean canDragToNextPage() {
                return false;
            }

            public boolean canDragToLastPage() {
                return false;
            }

            public boolean canScrollHorizontally(int direction) {
                return false;
            }
        });
        long t = SystemClock.uptimeMillis();
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 190 px move to the right with 2 px of drift counts as a sideways drag, so the pager
        // intercepts it.
        assertTrue(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 12, 0)));
        // A further move; because the gate refuses, it must not start a fake drag on the inner
        // pager.
        pager.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 12, 0));
        assertFalse(pager.getViewPager().isFakeDragging());
    }

    /** Reload asks again in place, stop ends a load, home shows the home page. */
    @Test
    public void reloadStopAndHome() throws Exception {
        MainActivity a = Launch.start();
        BrowserWindow w = a.getShowingWindow();
        ShellSupport.load(w, site.url("/a"));
        // The page object held before the reload, so the wait below can see it replaced.
        Object before = w.getNowPage();
        top(a, R.id.topbar_address_reload).performClick();
        // /a is fetched a second time and a new page object replaces the old one. The page before
        // it is still home, so reload adds no history step.
        ShellSupport.waitFor(() -> site.count("/a") == 2 && w.getNowPage() != before);
        assertEquals(BrowserWindow.getHomeUrl(), w.getNowPage().getLastPage().getUrl());
        assertFalse(w.canGoForward());

        w.loadUrl(site.url("/slow"));
        // Runs queued main-thread work so the bars reflect that the load has started.
        shadowOf(Looper.getMainLooper()).idle();
        View stop = bottom(a, R.id.bottombar_stop);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, stop.getVisibility());
        assertFalse(w.isLoading());
        // After stopping, the window stays on /a, which was the last page that finished.
        assertEquals(site.url("/a"), w.getUrl());

        bottom(a, R.id.bottombar_home).performClick();
        ShellSupport.waitFor(() -> BrowserWindow.getHomeUrl().equals(w.getUrl()));
        // Home is disabled while the home page is showing.
        assertFalse(bottom(a, R.id.bottombar_home).isEnabled());
    }

    /** Progress shows while loading; the web view's resource and finish callbacks end it. */
    @Test
    public void progressShowsUntilTheWebViewFinishes() throws Exception {
        MainActivity a = Launch.start();
        BrowserWindow w = a.getShowingWindow();
        String url = site.url("/a");
        ShellSupport.load(w, url);
        View progress = top(a, android.R.id.progress);
        // Progress reads 80 once the page has been handed to the web view, then 90 after one
        // onLoadResource, then 100 after onPageFinished.
        assertEquals(80, w.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(a.getTopBarFragment().isHidden());

        ZDWebView wv = a.getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageStarted(wv, url, null);
        client.onLoadResource(wv, url + ".css");
        assertEquals(90, w.getProgress());
        client.onPageFinished(wv, url);
        // Gives delayed main-thread work 100 ms to hide the progress bar, the stop button and the
        // top bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(100, w.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.GONE, bottom(a, R.id.bottombar_stop).getVisibility());
        assertTrue(a.getTopBarFragment().isHidden());
    }
}
