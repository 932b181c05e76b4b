/*
 * Robolectric tests of bookmarks and history, driven from MainActivity. Each test starts the main
 * screen and reaches BookmarkHistoryActivity through the menu intent that MainActivity records. It
 * builds that screen from the same intent and acts on rows and dialogs through the shared helpers.
 * Results are checked against both the views and the database, whose cursors hold the title in
 * column 1, the URL in column 2 and the window data in column 4. Pages come from the test site
 * that the base class provides.
 */
package com.js.jscom;

import static com.js.jscom.ScreenTestUtil.clickDialogButton;
import static com.js.jscom.ScreenTestUtil.clickDialogItem;
import static com.js.jscom.ScreenTestUtil.dialogList;
import static com.js.jscom.MainScreenSupport.bookmarkRow;
import static com.js.jscom.MainScreenSupport.db;
import static com.js.jscom.MainScreenSupport.menu;
import static com.js.jscom.MainScreenSupport.open;
import static com.js.jscom.MainScreenSupport.pick;
import static com.js.jscom.MainScreenSupport.start;
import static com.js.jscom.MainScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.js.jscom.bookmarkhistory.BookmarkHistoryActivity;
import com.js.jscom.bookmarkhistory.BookmarkListView;
import com.js.jscom.bookmarkhistory.ChooseBookmarkListView;
import com.js.jscom.bookmarkhistory.HistoryListView;
import com.js.jscom.window.BrowserWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Bookmarks and history, driven from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksJobsTest extends MainScreenSupport.FreshProcessAndSite {

    /** Menu "书签历史" starts the screen for request 1, as MainActivity's onActivityResult expects. */
    private static IntentForResult openBookmarkHistory(MainActivity main) {
        menu(main, R.string.Menu_BookmarkHistory);
        // Robolectric only records the start; nothing runs until screen builds the activity from
        // the recorded intent.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BookmarkHistoryActivity.class.getName(), started.intent.getComponent().getClassName());
        // MainActivity uses this request code to tell a bookmark or history choice apart from its
        // other results.
        assertEquals(MainActivity.Requst_LoadBookmarkHistory, started.requestCode);
        return started;
    }

    private static BookmarkHistoryActivity screen(IntentForResult started) {
        // Building from the recorded intent gives the screen the same extras MainActivity sent,
        // and setup takes it through create, start and resume.
        return Robolectric.buildActivity(BookmarkHistoryActivity.class, started.intent).setup().get();
    }

    private static BookmarkListView bookmarks(BookmarkHistoryActivity screen) {
        return screen.findViewById(R.id.bookmarkhistory_bookmark_listview);
    }

    private static CheckBox star(MainActivity main) {
        // The star lives in the top bar fragment's view, not in the activity's own layout.
        return main.getTopBarFragment().getView().findViewById(R.id.topbar_icon_star);
    }

    /** A bookmark tapped on the screen the menu opened loads in the showing window. */
    @Test
    public void theMenuOpensBookmarksAndTheTappedUrlLoadsInTheWindow() throws Exception {
        String url = site.url("/j27");
        db().addBookmark("书签27", url, "");
        MainActivity main = start();
        IntentForResult started = openBookmarkHistory(main);
        BookmarkHistoryActivity screen = screen(started);
        bookmarkRow(bookmarks(screen), url).performClick();
        // Robolectric does not return results by itself. This hands the screen's result code and
        // intent to MainActivity's onActivityResult under the original request.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        BrowserWindow window = main.getShowingWindow();
        MainScreenSupport.waitForPage(window, url);
        // The tapped bookmark reuses the showing window; no new window is opened.
        assertEquals(1, main.getAllWindowsCount());
        // Pages of the test site have the title "页面" followed by their path, as in the other
        // tests.
        assertEquals("页面/j27", window.getTitle());
    }

    /** Menu "添加书签" on a page saves it, and the star then shows it is bookmarked. */
    @Test
    public void addingABookmarkFromTheMenuSavesItAndChecksTheStar() throws Exception {
        MainActivity main = start();
        String url = site.url("/j29");
        open(main, url);
        // The page is not bookmarked yet, so the star starts unchecked.
        assertFalse(star(main).isChecked());
        menu(main, R.string.Menu_AddBookmark);
        // Confirming without editing keeps the page's own title, as the column 1 check below
        // shows.
        clickDialogButton(R.id.Dialog_BtnOk);
        // The bookmark is saved asynchronously, so the test polls until the star reflects the new
        // row.
        waitFor(() -> star(main).isChecked());
        try (Cursor cursor = db().fetchBookmarks()) {
            assertTrue(cursor.moveToFirst());
            assertEquals("页面/j29", cursor.getString(1));
            assertEquals(url, cursor.getString(2));
        }
    }

    /** Unchecking the star deletes the page's bookmark; the bookmark page's long-press "删除" deletes another. */
    @Test
    public void theStarAndTheLongPressMenuDeleteBookmarks() throws Exception {
        String url = site.url("/j31"), other = site.url("/j31b");
        db().addBookmark("删31", url, "");
        db().addBookmark("删31b", other, "");
        MainActivity main = start();
        open(main, url);
        // The star checks itself only after the loaded page is found among the bookmarks.
        waitFor(() -> star(main).isChecked());
        star(main).performClick();
        assertFalse(star(main).isChecked());
        // getBookmarkIdFromUrl returns -1 when no bookmark has that URL.
        assertEquals(-1, db().getBookmarkIdFromUrl(url));

        BookmarkHistoryActivity screen = screen(openBookmarkHistory(main));
        bookmarkRow(bookmarks(screen), other).performLongClick();
        // Long-press menu item 4 is delete, which still waits for the OK confirmation below.
        clickDialogItem(4);
        clickDialogButton(R.id.Dialog_BtnOk);
        // bookmarkRow gives null once no shown row has that URL, so the list refreshes itself
        // after deleting.
        assertNull(bookmarkRow(bookmarks(screen), other));
        assertEquals(-1, db().getBookmarkIdFromUrl(other));
    }

    /** Overflow "书签排序" → by title stores the mode and re-orders the shown list. */
    @Test
    public void sortingByTitleReordersTheList() throws Exception {
        db().addBookmark("b", site.url("/2"), "");
        db().addBookmark("c", site.url("/3"), "");
        db().addBookmark("a", site.url("/1"), "");
        MainActivity main = start();
        BookmarkHistoryActivity screen = screen(openBookmarkHistory(main));
        // The rows were added as b, c, a, so newest first reads a, c, b.
        assertEquals(List.of("a", "c", "b"), titles(bookmarks(screen)));  // default: newest first
        // Overflow item 4 opens the sort dialog, whose item 0 sorts by title.
        pick(screen.findViewById(R.id.more_btn), 4);
        clickDialogItem(0);
        // The fallback of 2 makes this assertion fail if nothing was stored; 0 is the stored title
        // order.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(screen).getInt(BookmarkHistoryActivity.Key_BookMarkSortMode, 2));
        assertEquals(List.of("a", "b", "c"), titles(bookmarks(screen)));
    }

    /**
     * Reads the titles by asking the adapter for each child view of group 0, where all three
     * bookmarks are expected. Nothing has to be laid out on screen for this.
     */
    private static List<String> titles(BookmarkListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int c = 0; c < adapter.getChildrenCount(0); c++)
            titles.add(((TextView) adapter.getChildView(0, c, false, null, list).findViewById(R.id.BookmarkRow_Title)).getText().toString());
        return titles;
    }

    /** Cloud backup and cloud restore both stop at "请先登录" (nobody can sign in). */
    @Test
    public void cloudBackupAndRestoreAskToSignIn() throws Exception {
        db().addBookmark("云36", site.url("/j36"), "");
        MainActivity main = start();
        BookmarkHistoryActivity screen = screen(openBookmarkHistory(main));
        // Overflow items 1 and 2 are cloud backup and cloud restore; each opens a dialog whose
        // item 0 is clicked.
        for (int item : new int[] { 1, 2 }) {
            // Resetting before each pass makes sure the latest toast belongs to this item and not
            // to the last one.
            ShadowToast.reset();
            pick(screen.findViewById(R.id.more_btn), item);
            clickDialogItem(0);
            assertEquals(screen.getString(R.string.Commons_LoginFirst), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Windows list "更多" → "在新窗口打开书签" opens one window per ticked bookmark. */
    @Test
    public void chosenBookmarksOpenAsNewWindows() throws Exception {
        String first = site.url("/j37a"), second = site.url("/j37b");
        // All three bookmarks are in the same group, and only the first two are ticked below.
        db().addBookmark("窗37a", first, "组");
        db().addBookmark("窗37b", second, "组");
        db().addBookmark("不选", site.url("/j37c"), "组");
        MainActivity main = start();
        main.findViewById(R.id.bottombar_mutiwindows).performClick();
        // Idling the main looper lets the windows list finish showing before its menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        pick(main.findViewById(R.id.windows_list_morebtn), 6);
        ChooseBookmarkListView choose = (ChooseBookmarkListView) dialogList();
        bookmarkRow(choose, first).performClick();
        bookmarkRow(choose, second).performClick();
        clickDialogButton(R.id.Dialog_BtnOk);

        // Three windows: the starting one plus the two ticked bookmarks, not the unticked third.
        assertEquals(3, main.getAllWindowsCount());
        List<String> urls = new ArrayList<>();
        // subList skips the starting window; containsAll leaves the order of the new windows open.
        for (BrowserWindow window : main.getAllWindows().subList(1, 3))
            urls.add(window.getUrl());
        assertTrue(urls.containsAll(List.of(first, second)));
        // Waits until the test site has recorded at least two entries, so both new windows' loads
        // reach it before the test ends.
        waitFor(() -> site.seen.size() >= 2);
    }

    /** A finished page of a window goes into history with the window's name. */
    @Test
    public void aFinishedPageIsRecordedInHistoryWithTheWindowName() throws Exception {
        MainActivity main = start();
        // The name is set before the page loads so that the history row can record it.
        main.getShowingWindow().setWindowName("工作");
        String url = site.url("/j38");
        open(main, url);
        // History is written after the page finishes loading, so the test polls until the first
        // row of fetchHistory(1) is this URL.
        waitFor(() -> {
            try (Cursor cursor = db().fetchHistory(1)) {
                return cursor.moveToFirst() && url.equals(cursor.getString(2));
            }
        });
        try (Cursor cursor = db().fetchHistory(1)) {
            cursor.moveToFirst();
            assertEquals("页面/j38", cursor.getString(1));
            // Column 4 stores the window name as JSON.
            assertEquals("{\"name\":\"工作\"}", cursor.getString(4));
        }
    }

    /** The history page's long-press copies and deletes a row; overflow "清空" clears it. */
    @Test
    public void historyRowsAreCopiedDeletedAndCleared() throws Exception {
        String older = site.url("/j39a"), newer = site.url("/j39b");
        // The rows are added older first; the list is expected to show newer at position 0.
        db().addHistory("史a", older, null);
        db().addHistory("史b", newer, null);
        MainActivity main = start();
        BookmarkHistoryActivity screen = screen(openBookmarkHistory(main));
        // This switches to the history tab, which loads asynchronously; hence the wait for both
        // rows.
        screen.findViewById(R.id.bookmarkhistory_history_but).performClick();
        HistoryListView history = screen.findViewById(R.id.bookmarkhistory_history_listview);
        waitFor(() -> history.getCount() == 2);

        historyRow(history, 0).performLongClick();
        // Long-press item 2 copies the row's URL to the clipboard.
        clickDialogItem(2);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(newer, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        historyRow(history, 0).performLongClick();
        // Long-press item 3 deletes the row without a confirmation, leaving the older row at
        // position 0.
        clickDialogItem(3);
        assertEquals(1, history.getCount());
        assertEquals(older, ((TextView) historyRow(history, 0).findViewById(R.id.HistoryRow_Url)).getText().toString());

        // History overflow item 0 clears everything after OK; both the list and the table must end
        // up empty.
        pick(screen.findViewById(R.id.more_btn), 0);
        clickDialogButton(R.id.Dialog_BtnOk);
        assertEquals(0, history.getCount());
        try (Cursor cursor = db().fetchHistory(1)) {
            assertEquals(0, cursor.getCount());
        }
    }

    /** When the first history load fails (here the table is gone) the screen stays open with an empty history page. */
    @Test
    public void aFailedFirstHistoryLoadKeepsTheScreenOpen() throws Exception {
        // Opening the database first creates the file and its tables, so the raw connection can
        // drop history and make the history query fail.
        db();
        try (SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("jscom.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            raw.execSQL("DROP TABLE history");
        }
        // AsyncTasks run inline on the calling thread, so the failing load finishes during setup
        // and on the tab click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BookmarkHistoryActivity screen = Robolectric.buildActivity(BookmarkHistoryActivity.class).setup().get();
        // The failed load must not finish the screen.
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.bookmarkhistory_history_but).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((HistoryListView) screen.findViewById(R.id.bookmarkhistory_history_listview)).getCount());
    }

    private static View historyRow(HistoryListView history, int position) {
        // The history view's first child is the RecyclerView holding the rows.
        RecyclerView list = (RecyclerView) history.getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // A fixed 480 by 800 measure and layout makes the adapter bind rows;
        // findViewHolderForAdapterPosition only finds rows that have been laid out, and gives null
        // otherwise.
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
