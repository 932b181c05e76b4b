/*
 * Robolectric tests that drive MainActivity through its bottom bar, windows list, main menu and
 * lifecycle callbacks, then check windows, script lists, dialogs, started activities, wake locks
 * and the page cache. Most tests start the activity with JobSupport.start and call JobSupport.idle
 * between taps before reading the screen. Tests that need pages register handlers on a JobSupport
 * server and stop it at the end. The test that changes the static SettingActivity.MaxPageCache
 * puts the old value back in a finally block, so other tests read the saved value.
 */
package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.js.jscom.fragments.WindowsListFragment;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.ReloadScript;
import com.js.jscom.script.TimeDelayScript;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.views.MySpinnerButton;
import com.js.jscom.window.BrowserWindow;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.test.platform.app.InstrumentationRegistry;

/** Jobs of the browser shell: windows, the main menu, auto-reload, leave mode, background runs, low memory. */
@RunWith(RobolectricTestRunner.class)
public class WindowsAndMenuTest {

    /** The windows list opens a window with "+", switches by a row tap, closes by a row's close button. */
    @Test
    public void windowsListOpensSwitchesAndClosesWindows() throws Exception {
        MainActivity a = JobSupport.start();
        View bottomBar = a.getBottomBarFragment().getView();
        // Opening the list puts the add button on screen. The add button creates a second window
        // and shows it, so the count becomes 2 and the zero-based showing index becomes 1.
        bottomBar.findViewById(R.id.bottombar_mutiwindows).performClick();
        JobSupport.idle(200);
        a.findViewById(R.id.windows_list_addwindow_but).performClick();
        Launch.waitForPage(a.getShowingWindow());
        assertEquals(2, a.getAllWindowsCount());
        assertEquals(1, a.getShowingWindowIndex());
        // The counter text on the bottom bar follows the number of windows, so it reads 2 here and
        // 1 after the close below.
        assertEquals("2", ((TextView) bottomBar.findViewById(R.id.bottombar_mutiwindows_tv)).getText().toString());

        bottomBar.findViewById(R.id.bottombar_mutiwindows).performClick();
        JobSupport.idle(200);
        ListView list = a.findViewById(R.id.windows_listview);
        // Tapping row 0 switches back to the first window, and the switch is checked at once,
        // before any idling.
        list.performItemClick(null, 0, 0);
        assertEquals(0, a.getShowingWindowIndex());
        JobSupport.idle(200);

        // The second window is kept before the close so the test can show that this exact object
        // is gone, not merely that the count dropped.
        BrowserWindow second = a.getAllWindows().get(1);
        bottomBar.findViewById(R.id.bottombar_mutiwindows).performClick();
        JobSupport.idle(200);
        // The row is built straight from the adapter, so its close button can be clicked without a
        // layout pass. Row 1 is the second window.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.window_item_close_btn).performClick();
        assertEquals(1, a.getAllWindowsCount());
        assertFalse(a.getAllWindows().contains(second));
        assertEquals("1", ((TextView) bottomBar.findViewById(R.id.bottombar_mutiwindows_tv)).getText().toString());
    }

    /** The windows list's 5 s refresh ends when the list is destroyed. */
    @Test
    public void windowsListRefreshEndsWhenTheListIsDestroyed() {
        // A bare FragmentActivity hosts the fragment, so no MainActivity takes part.
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        WindowsListFragment list = new WindowsListFragment();
        // Capping the lifecycle at CREATED brings the fragment only as far as creation before it
        // is removed.
        fm.beginTransaction().add(list, "windows").setMaxLifecycle(list, Lifecycle.State.CREATED).commitNow();
        fm.beginTransaction().remove(list).commitNow();
        // Thirty simulated seconds span six 5 s periods, so a refresh still running would leave a
        // task queued. Duration.ZERO as the next scheduled time means the main looper has nothing
        // pending.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * The menu's "auto-reload" (found by its label) opens the script_autorefresh dialog;
     * OK puts a ReloadScript in the window's list with the chosen interval and count, and "run
     * now" reloads the page that many times.
     */
    @Test
    public void menuAutoReloadReloadsThePageTheChosenNumberOfTimes() throws Exception {
        HttpServer server = JobSupport.server();
        AtomicInteger hits = new AtomicInteger();
        // The handler counts every hit on /r. The first load gives 1, and two reloads should raise
        // it to 3.
        server.createContext("/r", ex -> {
            hits.incrementAndGet();
            JobSupport.reply(ex, "text/html", "<html><head><title>r</title></head><body>r</body></html>".getBytes(StandardCharsets.UTF_8));
        });
        MainActivity a = JobSupport.start();
        BrowserWindow w = a.getShowingWindow();
        JobSupport.load(w, JobSupport.url(server, "/r"));
        assertEquals(1, hits.get());

        a.getBottomBarFragment().getView().findViewById(R.id.bottombar_menu).performClick();
        JobSupport.idle(200);
        GridView grid = a.findViewById(R.id.fragment_menu_gridview);
        String label = a.getString(R.string.Menu_AutoReload);
        // The item is found by its label rather than by a fixed grid position. If the label were
        // absent, the loop would run past the adapter's end.
        int pos = 0;
        while (!label.equals(grid.getAdapter().getItem(pos)))
            pos++;
        grid.performItemClick(null, pos, 0);
        // The dialog's fields are reached by tags equal to their label strings: reload count 2,
        // delay 100 and time-unit selection 0.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag(a.getString(R.string.Script_ReloadTime))).setText("2");
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag(a.getString(R.string.time_delay))).setText("100");
        ((MySpinnerButton) dialog.getWindow().getDecorView().findViewWithTag(a.getString(R.string.time_unit))).setSelection(0);
        // OK adds the ReloadScript and stores the count 2 under autoreload_time. The OK on the
        // next latest dialog is the "run now" choice.
        dialog.findViewById(R.id.Dialog_BtnOk).performClick();

        ZDScriptManager list = w.getScriptManager();
        assertEquals(1, list.size());
        assertTrue(list.get(0) instanceof ReloadScript);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt("autoreload_time", 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_BtnOk).performClick();
        // This waits up to 100 rounds of idle(100) until both reloads have reached the server and
        // the list has stopped. The total of 3 hits is the first load plus 2 reloads.
        for (int i = 0; i < 100 && (hits.get() < 3 || list.isRunningScript()); i++)
            JobSupport.idle(100);
        assertEquals(3, hits.get());
        assertFalse(list.isRunningScript());
        server.stop(0);
    }

    /** A dialog builder shows again with its title widget and content; setNegativeButton(false) leaves Cancel out. */
    @Test
    public void dialogBuilderShowsAgainAndCanLeaveCancelOut() throws Exception {
        MainActivity a = JobSupport.start();
        TextView more = new TextView(a);
        BasicDialogBuilder builder = new BasicDialogBuilder(a).setTitle("标题").setTitleMore(more).setMessage("内容")
                .setNegativeButton(false);
        // show is called twice to check that a builder can show again. The latest dialog is the
        // one checked.
        builder.show();
        builder.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The parents prove where each view was placed: the extra title widget sits in the title
        // container and the content view sits in the content container.
        assertEquals(shown.findViewById(R.id.Dialog_TitleMoreWidget), more.getParent());
        assertEquals(shown.findViewById(R.id.Dialog_ContextContain), builder.getContextView().getParent());
        // GONE, not just INVISIBLE, so the Cancel button takes no room in the layout.
        assertEquals(View.GONE, shown.findViewById(R.id.Dialog_BtnCancel).getVisibility());
    }

    /** Five minutes without a touch bring up the leave-mode screen. */
    @Test
    public void fiveIdleMinutesOpenLeaveMode() throws Exception {
        MainActivity a = JobSupport.start();
        // onUserInteraction restarts the idle timer at a known moment, so the 4 and 1 minute steps
        // below are measured from here.
        a.onUserInteraction();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // peek does not consume the intent. Null after 4 minutes shows the timer has not fired
        // early.
        assertEquals(null, shadowOf(a).peekNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // get takes the intent once the fifth minute has passed.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CommonFloatActivity.class.getName(), next.getComponent().getClassName());
        // Building CommonFloatActivity from that intent checks that the leave-mode screen can
        // really start with it.
        Robolectric.buildActivity(CommonFloatActivity.class, next).setup();
    }

    /**
     * While a window runs a list, RunScriptService is in the foreground, and leaving the app
     * takes a partial wake lock.
     */
    @Test
    public void runningListKeepsServiceInForegroundAndTakesWakeLock() throws Exception {
        MainActivity a = JobSupport.start();
        ZDScriptManager list = a.getShowingWindow().getScriptManager();
        // A delay step of value 60 at time-unit index 1 keeps the list running through the checks
        // below.
        TimeDelayScript wait = new TimeDelayScript(new org.json.JSONObject());
        wait.setTimeValue(60);
        wait.setTimeUnit(1);
        list.add(wait);
        list.startRunScript();
        JobSupport.idle(300);
        assertTrue(list.isRunningScript());

        // A service created while the list runs must already have posted a foreground
        // notification.
        RunScriptService service = Robolectric.buildService(RunScriptService.class).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        // Pausing the activity stands for leaving the app. The latest wake lock must then exist
        // and be held.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
        // Stopping the list ends the long delay so the run does not outlive the test.
        list.stopRunning();
    }

    /** Each low-memory call lowers the page cache by one and trims every window's history to it. */
    @Test
    public void lowMemoryTrimsCachedPages() throws Exception {
        HttpServer server = JobSupport.server();
        for (int i = 0; i < 5; i++)
            JobSupport.page(server, "/p" + i, "<html><head><title>p" + i + "</title></head><body>p" + i + "</body></html>");
        MainActivity a = JobSupport.start();
        // MaxPageCache is a static setting, so its value is saved here and restored in finally.
        int saved = SettingActivity.MaxPageCache;
        try {
            // Starting at 6, the first low-memory call gives 5 and the second gives 4.
            SettingActivity.MaxPageCache = 6;
            BrowserWindow w = a.getShowingWindow();
            // Five loads on top of the first page give enough history for the trim to show.
            for (int i = 0; i < 5; i++)
                JobSupport.load(w, JobSupport.url(server, "/p" + i));
            a.onLowMemory();
            assertEquals(5, SettingActivity.MaxPageCache);
            a.onLowMemory();
            assertEquals(4, SettingActivity.MaxPageCache);
            assertEquals(a.getString(R.string.Commons_NoticeLowMemory), ShadowToast.getTextOfLatestToast());
            int pages = 0;
            // After the trim the history holds 4 pages: the current one plus 3 behind it. Counting
            // back steps therefore gives 3.
            while (w.canGoback()) {
                w.goBack();
                pages++;
            }
            assertEquals(3, pages);
        } finally {
            SettingActivity.MaxPageCache = saved;
            server.stop(0);
        }
    }
}
