package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.ReloadScript;
import com.js.jscom.utils.FloatingWindowManager;
import com.js.jscom.views.MyPopSpinnerBuilder;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.JavaScriptInterface;
import com.js.jscom.window.WebPage;
import com.js.jscom.window.ZDWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs on the shown page: page info, screenshots, long-press menus, page kinds, the bridge, the overlay, cookies, full screen. */
@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {

    private static final String PAGE = "<html><head><title>信息</title></head><body>old</body></html>";

    /**
     * Reads the application clipboard as plain text.
     */
    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getText().toString();
    }

    /** Taps item i of the latest MyPopSpinnerBuilder popup. */
    static void tapPopupItem(int i) {
        // The popup's content view is its ListView, so the row is clicked on it directly.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, i, 0);
    }

    /** Top-bar "more" → page info shows name and address, copies the address, applies edited source. */
    @Test
    public void pageInfoCopiesAddressAndAppliesEditedSource() throws Exception {
        HttpServer server = JobSupport.server();
        String url = JobSupport.page(server, "/i", PAGE);
        MainActivity a = JobSupport.start();
        BrowserWindow w = a.getShowingWindow();
        JobSupport.load(w, url);
        a.getTopBarFragment().getView().findViewById(R.id.topbar_icon_more).performClick();
        // Row 0 of the "more" menu is page info; it opens a CommonActivity, built below from the
        // started intent.
        tapPopupItem(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        CommonActivity info = Robolectric.buildActivity(CommonActivity.class, next).setup().get();
        assertEquals("信息", ((TextView) info.findViewById(R.id.PageInfo_Name)).getText().toString());
        assertEquals(url, ((TextView) info.findViewById(R.id.PageInfo_Address)).getText().toString());
        info.findViewById(R.id.PageInfo_CopyAddressBtn).performClick();
        assertEquals(url, clipboard());

        String edited = "<html><head><title>新</title></head><body>new</body></html>";
        ((EditText) info.findViewById(R.id.PageInfo_Source)).setText(edited);
        info.findViewById(R.id.PageInfo_ApplySourceBtn).performClick();
        // Applying the source asks for confirmation first; OK confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_BtnOk).performClick();
        JobSupport.idle(100);
        // The edited source lands both in the window's page and in the data the web view last
        // loaded.
        assertEquals(edited, w.getNowPage().getHtml());
        assertEquals(edited, shadowOf(a.getWebView()).getLastLoadDataWithBaseURL().data);
        server.stop(0);
    }

    /** Top-bar "more" → screenshot saves a PNG in the screenshot folder and says where. */
    @Test
    public void screenshotIsSavedAndReported() throws Exception {
        MainActivity a = JobSupport.start();
        a.getTopBarFragment().getView().findViewById(R.id.topbar_icon_more).performClick();
        // Row 1 of the "more" menu is the screenshot.
        tapPopupItem(1);
        JobSupport.idle(1000);
        File[] shots = App.getShootScreenDir().listFiles();
        // Exactly one file, so the screenshot folder must start the test empty.
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        // The toast is the success string followed directly by the file's path.
        assertEquals(a.getString(R.string.Commons_ShootScreenSuc) + shots[0].getPath(), ShadowToast.getTextOfLatestToast());
    }

    /** A page thumbnail still being saved is not recycled by a resize of the web view. */
    @Test
    public void thumbnailBeingSavedSurvivesAResize() throws Exception {
        MainActivity a = JobSupport.start();
        // Switches on SettingActivity's view cache so a thumbnail is taken; it is switched off
        // again at the end.
        ReflectionHelpers.setStaticField(SettingActivity.class, "isUseViewCache", true);
        ZDWebView wv = a.getWebView();
        // Robolectric's web view has no size of its own; 200×300 gives the thumbnail something to
        // draw.
        wv.setRight(wv.getLeft() + 200);
        wv.setBottom(wv.getTop() + 300);
        CountDownLatch saving = new CountDownLatch(1), resized = new CountDownLatch(1);
        CompletableFuture<Boolean> recycled = new CompletableFuture<>();
        // saveViewCache is called off the test thread: it blocks on a latch that only the test
        // thread releases.
        wv.saveStateTo(new WebPage(null) {
            @Override
            public void saveViewCache(Bitmap cache) {
                // Tells the test the save has begun, then holds the bitmap until the resize is
                // done.
                saving.countDown();
                try {
                    resized.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                // Whether the resize recycled the bitmap still in use by the save.
                recycled.complete(cache.isRecycled());
            }
        });
        // The resize runs only once the save has begun, so the two overlap.
        assertTrue(saving.await(10, TimeUnit.SECONDS));
        // New size 100×100, old size 200×300.
        wv.onSizeChanged(100, 100, 200, 300);
        resized.countDown();
        assertFalse(recycled.get(10, TimeUnit.SECONDS));
        ReflectionHelpers.setStaticField(SettingActivity.class, "isUseViewCache", false);
    }

    /** A long-press on a link offers "open in background", which loads the link in a new window behind. */
    @Test
    public void longPressOnLinkOpensItInBackgroundWindow() throws Exception {
        HttpServer server = JobSupport.server();
        String url = JobSupport.page(server, "/i", PAGE);
        MainActivity a = JobSupport.start();
        ZDWebView wv = a.getWebView();
        // The long press is made to land on a link to the test page.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        // True means the long press was taken and the link menu shown.
        assertTrue(wv.onLongClick(wv));
        tapPopupItem(0);
        assertEquals(2, a.getAllWindowsCount());
        // The shown window stays at index 0: the new window opens behind it.
        assertEquals(0, a.getShowingWindowIndex());
        BrowserWindow behind = a.getAllWindows().get(1);
        Launch.waitForPage(behind);
        assertEquals(url, behind.getUrl());
        assertEquals("信息", behind.getTitle());
        server.stop(0);
    }

    /** A popup given an empty item list shows its placeholder row. */
    @Test
    public void popupWithNoItemsShowsItsPlaceholderRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyPopSpinnerBuilder.MySpinnerDropDownItems popup = new MyPopSpinnerBuilder(activity,
                activity.findViewById(android.R.id.content), 0, 0).setItems(new String[0], null).create();
        // An empty item array still gives one row, the placeholder.
        assertEquals(1, ((ListView) popup.getContentView()).getCount());
    }

    /**
     * A failed load shows the error template; a meta refresh goes on to its target after
     * its delay; a WML deck's anchors become buttons for the bridge; with night mode on, pages get the night style.
     */
    @Test
    public void errorRedirectWmlAndNightPages() throws Exception {
        HttpServer server = JobSupport.server();
        server.createContext("/gone", ex -> {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        String target = JobSupport.page(server, "/b", "<html><head><title>目标</title></head><body>b</body></html>");
        // The refresh waits 0.5 s, then goes to the relative /b.
        String redirect = JobSupport.page(server, "/m", "<html><head><meta http-equiv=\"refresh\" content=\"0.5;url=/b\"><title>m</title></head><body>m</body></html>");
        server.createContext("/w", ex -> JobSupport.reply(ex, "text/vnd.wap.wml; charset=utf-8",
                "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"卡片\"><p>无线<anchor>下一页<go href=\"/b\"/></anchor></p></card></wml>".getBytes(StandardCharsets.UTF_8)));
        MainActivity a = JobSupport.start();
        BrowserWindow w = a.getShowingWindow();

        JobSupport.load(w, JobSupport.url(server, "/gone"));
        assertTrue(w.getNowPage().isLoadErrorPage());
        assertTrue(w.getNowPage().getHtml().contains("404"));

        JobSupport.load(w, redirect);
        // Up to 60 rounds of 50 ms, about 3 s, for the refresh to fire.
        for (int i = 0; i < 60 && !target.equals(w.getUrl()); i++)
            JobSupport.idle(50);
        Launch.waitForPage(w);
        assertEquals(target, w.getUrl());
        assertEquals("目标", w.getTitle());

        JobSupport.load(w, JobSupport.url(server, "/w"));
        String html = w.getNowPage().getHtml();
        assertEquals("卡片", w.getTitle());
        // The page's HTML is the failure message, so a miss shows what was produced.
        assertTrue(html, html.contains("<button>下一页</button>") && html.contains("dealanchor(this)"));

        // commit() writes at once, so the next load already sees night mode.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("setting_NightMode", true).commit();
        JobSupport.load(w, target);
        assertTrue(shadowOf(a.getWebView()).getLastLoadDataWithBaseURL().data.contains("night.css"));
        server.stop(0);
    }

    /** Landscape hides the top bar as full screen; a keyboard shrinking the screen hides the bottom bar until it goes. */
    @Test
    public void landscapeGoesFullScreenAndKeyboardHidesBottomBar() throws Exception {
        MainActivity a = JobSupport.start();
        a.showTopBar(false);
        JobSupport.idle(100);
        RuntimeEnvironment.setQualifiers("+land");
        // Robolectric changes the qualifiers but the activity is handed the new configuration
        // here.
        a.onConfigurationChanged(a.getResources().getConfiguration());
        JobSupport.idle(100);
        assertTrue(a.getTopBarFragment().isHidden());

        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        int w = root.getWidth(), h = root.getHeight();
        // the transactions run at once, with no looper turn that could lay the root out again
        root.layout(0, 0, w, h - 200);
        // A root 200 px shorter than the screen counts as a keyboard and hides the bottom bar.
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(a.getBottomBarFragment().isHidden());
        // Back to full height, the bar shows again.
        root.layout(0, 0, w, h);
        a.getSupportFragmentManager().executePendingTransactions();
        assertFalse(a.getBottomBarFragment().isHidden());
    }

    /** The page's local_obj.alert shows the decoded message with a Copy button; get(url) loads the URL in the window. */
    @Test
    public void bridgeAlertShowsDecodedMessageAndCopiesIt() throws Exception {
        HttpServer server = JobSupport.server();
        String url = JobSupport.page(server, "/i", PAGE);
        MainActivity a = JobSupport.start();
        ZDWebView wv = a.getWebView();
        // The page's bridge is the object the web view exposes as "local_obj".
        JavaScriptInterface page = (JavaScriptInterface) shadowOf(wv).getJavascriptInterface("local_obj");
        // The message arrives URL-encoded: the space becomes "+", "&" becomes "%26" and each
        // Chinese character a run of %XX bytes; alert must decode all of them.
        page.alert("标题", URLEncoder.encode("第一行 & 二", "UTF-8"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // In this dialog the Cancel button is the Copy button.
        d.findViewById(R.id.Dialog_BtnCancel).performClick();
        assertEquals("第一行 & 二", clipboard());

        page.get(url);
        // Lets the load that get() posted start before waiting for it.
        JobSupport.idle(50);
        Launch.waitForPage(a.getShowingWindow());
        assertEquals(url, a.getShowingWindow().getUrl());
        assertEquals("信息", a.getShowingWindow().getTitle());
        server.stop(0);
    }

    /** showCookie, called on the bridge's own thread, shows the page's cookies on the UI thread. */
    @Test
    public void bridgeShowCookieFromItsOwnThreadShowsTheCookies() throws Exception {
        HttpServer server = JobSupport.server();
        server.createContext("/c", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "sid=1; Path=/");
            JobSupport.reply(ex, "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
        });
        MainActivity a = JobSupport.start();
        JobSupport.load(a.getShowingWindow(), JobSupport.url(server, "/c"));
        JavaScriptInterface page = (JavaScriptInterface) shadowOf(a.getWebView()).getJavascriptInterface("local_obj");
        // Called on a thread of its own, as the web view calls bridge methods.
        Thread bridge = new Thread(page::showCookie);
        // as the web view does, a bridge call's exception goes back to the page, not to the app
        bridge.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        bridge.start();
        // The dialog is posted to the UI thread, so it only appears after the join and an idle.
        bridge.join();
        JobSupport.idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        ViewGroup content = d.findViewById(R.id.Dialog_ContextContain);
        String text = ((TextView) content.getChildAt(0)).getText().toString();
        // Each cookie is shown as name=value followed by "; ".
        assertTrue(text, text.contains("sid=1; "));
        server.stop(0);
    }

    /** Shows the floating bubble with overlay permission, taps it and returns the popup it opens. */
    private static View openFloatingPopup() {
        // Without overlay permission the bubble is not shown.
        ShadowSettings.setCanDrawOverlays(true);
        Context app = RuntimeEnvironment.getApplication();
        FloatingWindowManager.showFloatingWindow(app);
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        // The bubble is the view added last to the window manager.
        View bubble = views.get(views.size() - 1);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same spot 50 ms apart make a tap, not a drag.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The tap adds the popup as the newest window view.
        return wm.getViews().get(wm.getViews().size() - 1);
    }

    /** With overlay permission the bubble shows; a tap opens the popup with the list and the windows; "new window" adds one. */
    @Test
    public void floatingBubbleOpensPopupWithScriptsAndWindows() throws Exception {
        MainActivity a = JobSupport.start();
        a.getShowingWindow().getScriptManager().add(new ReloadScript());
        View popup = openFloatingPopup();
        ListView scripts = popup.findViewById(R.id.popup_script_list);
        // One script, the ReloadScript added above, and one window, the shown one.
        assertEquals(1, scripts.getAdapter().getCount());
        assertTrue(scripts.getAdapter().getItem(0).toString().contains(new ReloadScript().getType()));
        ListView windows = popup.findViewById(R.id.popup_window_list);
        assertEquals(1, windows.getAdapter().getCount());
        popup.findViewById(R.id.btn_new_window).performClick();
        assertEquals(2, a.getAllWindowsCount());
    }

    /** The popup's refresh keeps the script list scrolled; a window row added after opening switches to its window. */
    @Test
    public void floatingPopupKeepsScrollAndSwitchesToNewWindowRows() throws Exception {
        MainActivity a = JobSupport.start();
        // 40 scripts give the list room to scroll to row 20.
        for (int i = 0; i < 40; i++) a.getShowingWindow().getScriptManager().add(new ReloadScript());
        View popup = openFloatingPopup();
        ListView scripts = popup.findViewById(R.id.popup_script_list);
        scripts.setSelection(20);
        // Long enough for the popup's refresh to run while the list is scrolled.
        JobSupport.idle(1500);
        assertEquals(20, scripts.getFirstVisiblePosition());

        popup.findViewById(R.id.btn_new_window).performClick();
        ListView windows = popup.findViewById(R.id.popup_window_list);
        windows.performItemClick(null, 0, 0);
        // Row 1 is the window added by "new window" after the popup opened.
        windows.performItemClick(null, 1, 1);
        assertEquals(1, a.getShowingWindowIndex());
    }

    /**
     * A cookie the server sets reaches the web view; one the page sets in the web view goes
     * back into its window when another window shows, comes back when it shows again, and is then
     * sent by the window's own HTTP core.
     */
    @Test
    public void windowCookiesFollowTheShownWindow() throws Exception {
        HttpServer server = JobSupport.server();
        server.createContext("/c", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "sid=1; Path=/");
            // String.valueOf turns a missing Cookie header into the text "null" instead of failing
            // the handler.
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            JobSupport.reply(ex, "text/html", ("<html><head><title>c</title></head><body>" + cookie + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });
        String url = JobSupport.url(server, "/c");
        MainActivity a = JobSupport.start();
        BrowserWindow first = a.getShowingWindow();
        JobSupport.load(first, url);
        CookieManager cm = CookieManager.getInstance();
        // getCookie gives null when there are none; String.valueOf keeps contains() from throwing.
        assertTrue(String.valueOf(cm.getCookie(url)).contains("sid=1"));
        // A cookie set page-side in the web view, not by the server.
        cm.setCookie(url, "w=2");

        BrowserWindow second = a.newWindow(true);
        Launch.waitForPage(second);
        JobSupport.idle(300);
        // With the second window shown, the web view holds none of the first window's cookies.
        assertEquals(null, cm.getCookie(url));
        a.showWindow(0);
        JobSupport.idle(300);
        String back = cm.getCookie(url);
        // Showing the first window again brings back both the server's and the page's cookie.
        assertTrue(back, back.contains("sid=1") && back.contains("w=2"));

        JobSupport.load(first, url);
        String sent = first.getNowPage().getHtml();
        // The first window's HTTP core now sends the page-side cookie as well.
        assertTrue(sent, sent.contains("sid=1") && sent.contains("w=2"));
        server.stop(0);
    }

    /** A web-view cookie whose value holds '=' reaches the window's HTTP core whole when a link is followed. */
    @Test
    public void webViewCookieWithEqualsSignsIsSentWhole() throws Exception {
        HttpServer server = JobSupport.server();
        server.createContext("/c", ex -> JobSupport.reply(ex, "text/html",
                ("<html><head><title>c</title></head><body>" + ex.getRequestHeaders().getFirst("Cookie") + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        String url = JobSupport.url(server, "/c");
        MainActivity a = JobSupport.start();
        BrowserWindow w = a.getShowingWindow();
        JobSupport.load(w, url);
        CookieManager.getInstance().setCookie(url, "t=YWI=");
        // Follows the link through the window, so the request goes out from its HTTP core.
        w.click(url, null);
        Launch.waitForPage(w);
        String sent = w.getNowPage().getHtml();
        // The value must end in "=" and then the closing tag or the next cookie's "; ", never be
        // cut at its "=".
        assertTrue(sent, sent.contains("t=YWI=<") || sent.contains("t=YWI=;"));
        server.stop(0);
    }

    /** A cookie the server sets for its whole domain reaches the web view for a host of that domain. */
    @Test
    public void aDomainCookieReachesTheWebViewForTheDomainsHosts() throws Exception {
        HttpServer server = JobSupport.server();
        server.createContext("/d", ex -> {
            // Domain=localhost makes the cookie good for every host under localhost.
            ex.getResponseHeaders().add("Set-Cookie", "sid=1; Domain=localhost; Path=/");
            JobSupport.reply(ex, "text/html", "<html><head><title>d</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8));
        });
        MainActivity a = JobSupport.start();
        // Loaded through localhost so the cookie's domain matches the request's host.
        JobSupport.load(a.getShowingWindow(), JobSupport.url(server, "/d").replace("127.0.0.1", "localhost"));
        String cookie = CookieManager.getInstance().getCookie("http://www.localhost/");
        assertTrue(cookie, String.valueOf(cookie).contains("sid=1"));
        server.stop(0);
    }
}
