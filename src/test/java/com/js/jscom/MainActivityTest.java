package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.js.jscom.window.BrowserWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A launcher start shows the home page in the one window, with the top and bottom bars. */
    @Test
    public void startShowsHomePageWithTopAndBottomBars() throws Exception {
        MainActivity activity = Launch.start();
        BrowserWindow window = activity.getShowingWindow();
        assertEquals(1, activity.getAllWindowsCount());
        assertEquals(BrowserWindow.getHomeUrl(), window.getUrl());
        String html = window.getNowPage().getHtml();
        assertNotNull(html);
        // The page's HTML is exactly what the web view was last given through loadDataWithBaseURL.
        assertEquals(html, shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL().data);

        View topBar = activity.getTopBarFragment().getView();
        assertTrue(topBar.isShown());
        assertEquals(window.getTitle(), ((TextView) topBar.findViewById(R.id.topbar_address_but)).getText().toString());
        View bottomBar = activity.getBottomBarFragment().getView();
        assertTrue(bottomBar.isShown());
        // The bottom bar's window count matches the single window.
        assertEquals("1", ((TextView) bottomBar.findViewById(R.id.bottombar_mutiwindows_tv)).getText().toString());
        // Back and home are disabled on the home page when there is no history.
        assertFalse(bottomBar.findViewById(R.id.bottombar_back).isEnabled());
        assertFalse(bottomBar.findViewById(R.id.bottombar_home).isEnabled());
    }

    /**
     * Windows that the exit dialog saves come back on the next start. The dialog's OK is clicked
     * with "restore next start" checked (its default): it writes every window to
     * BrowserWindowCacheHelper's files, closes the windows and calls finish(). Under Robolectric's
     * ActivityController finish() only marks the activity finishing; onDestroy (whose System.exit
     * would end the test JVM) would run only on destroy(), which is never called. The next start
     * is a new MainActivity from the launcher intent: as in a new process its permission hook
     * replaces the static INSTANCE before initWindow reads the saved files (the files and
     * preferences live only as long as one test, so both starts share this one).
     */
    @Test
    public void exitDialogSavesWindowsThatTheNextStartRestores() throws Exception {
        MainActivity first = Launch.start();
        // opened in the background: showing it would bind a second page to the web view, whose
        // snapshot (ZDWebView.saveStateTo) needs a size that Robolectric's web view never gets
        BrowserWindow second = first.newWindow(false);
        Launch.waitForPage(second);
        second.setWindowName("二");
        // askExitApp shows the exit dialog, which is then the latest dialog.
        first.askExitApp();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.Dialog_BtnOk).performClick();
        assertTrue(first.isFinishing());

        MainActivity next = Launch.start();
        // A new activity, and the static instance points to it, not to the finished one.
        assertTrue(next != first && MainActivity.getInstance() == next);
        assertEquals(2, next.getAllWindowsCount());
        // Windows come back in their saved order: the first window first, then the named one.
        assertEquals(BrowserWindow.getHomeUrl(), next.getAllWindows().get(0).getUrl());
        assertEquals("二", next.getAllWindows().get(1).getWindowName());
        assertEquals(BrowserWindow.getHomeUrl(), next.getAllWindows().get(1).getUrl());
        // The restore is confirmed with a toast.
        assertEquals(next.getString(R.string.Commons_RestoreWindowSuc), ShadowToast.getTextOfLatestToast());
    }
}
