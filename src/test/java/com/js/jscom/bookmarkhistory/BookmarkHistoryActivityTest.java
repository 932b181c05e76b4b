/*
 * Robolectric tests of the bookmark and history screen. Data reaches the shared database through
 * DbAdapter calls, through the add-bookmark dialog or through a backup file, and comes back as
 * rows on the screen and as the result intent the screen returns. Each test seeds data, starts
 * BookmarkHistoryActivity, then acts on its rows, long-press items or "more" menu, with dialog
 * clicks and waits done by ScreenTestUtil helpers.
 */
package com.js.jscom.bookmarkhistory;

import static com.js.jscom.ScreenTestUtil.clickDialogButton;
import static com.js.jscom.ScreenTestUtil.clickDialogItem;
import static com.js.jscom.ScreenTestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.js.jscom.App;
import com.js.jscom.DbAdapter;
import com.js.jscom.FileBrowser;
import com.js.jscom.R;
import com.js.jscom.MainScreenSupport;
import com.js.jscom.utils.BookmarkDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookmarkHistoryActivityTest {

    /**
     * One opened adapter per test instance both seeds rows and reads back what the screen wrote.
     */
    private final DbAdapter db = DbAdapter.getInstanse(RuntimeEnvironment.getApplication()).open();

    private static BookmarkHistoryActivity start() {
        // setup takes the activity through create, start and resume, so its lists are built before
        // any lookup.
        return Robolectric.buildActivity(BookmarkHistoryActivity.class).setup().get();
    }

    /** The row the bookmark page shows for the URL, or null. */
    private static View bookmarkRow(BookmarkHistoryActivity activity, String url) {
        return MainScreenSupport.bookmarkRow((BookmarkListView) activity.findViewById(R.id.bookmarkhistory_bookmark_listview), url);
    }

    /** Picks an item of the page's "more" button. */
    private static void more(BookmarkHistoryActivity activity, int item) {
        activity.findViewById(R.id.more_btn).performClick();
        // The more button opens a popup whose content view is a ListView. Items are then picked by
        // position in that list.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, item, item);
    }

    @Test
    public void aBookmarkAddedAsTheMenuDoesShowsOnTheBookmarkPageAndOpensInANewWindow() throws Exception {
        String url = "http://added.example.com/page";
        // The add dialog is shown from a plain FragmentActivity, so the bookmark is in the
        // database before the bookmark screen exists.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new BookmarkDialogBuilder(host, BookmarkDialogBuilder.TYPE_ADD, "加入的书签", url, "").create().show();
        clickDialogButton(R.id.Dialog_BtnOk);
        // getBookmarkIdFromUrl gives -1 while no bookmark has the URL, so the wait ends once the
        // save has landed.
        waitUntil(() -> db.getBookmarkIdFromUrl(url) != -1);

        BookmarkHistoryActivity activity = start();
        View row = bookmarkRow(activity, url);
        assertEquals("加入的书签", ((TextView) row.findViewById(R.id.BookmarkRow_Title)).getText().toString());
        // In the long-press dialog, item 1 returns RESULT_OK with the URL as data and isNewWindow
        // set to true.
        row.performLongClick();
        clickDialogItem(1); // open in a new window
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(url, result.getDataString());
        assertTrue(result.getBooleanExtra("isNewWindow", false));
    }

    @Test
    public void theHistoryTabListsTheNewestEntryFirstAndARowOpensIt() throws Exception {
        String url = "http://visited.example.com/";
        // The third argument is JSON naming the window. The row shows that name as the 窗口名称:工作
        // extra line.
        db.addHistory("看过的网页", url, "{\"name\":\"工作\"}");
        BookmarkHistoryActivity activity = start();
        activity.findViewById(R.id.bookmarkhistory_history_but).performClick();
        HistoryListView history = activity.findViewById(R.id.bookmarkhistory_history_listview);
        waitUntil(() -> history.getCount() > 0);
        // The history view wraps a RecyclerView. Nothing else gives it a size, so it is measured
        // and laid out by hand at 480×800, and only then does position 0 have a view holder.
        RecyclerView list = (RecyclerView) history.getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(url, ((TextView) row.findViewById(R.id.HistoryRow_Url)).getText().toString());
        assertEquals("窗口名称:工作", ((TextView) row.findViewById(R.id.HistoryRow_Extra)).getText().toString());
        // Tapping the row returns the URL as data and the title as the "title" extra.
        row.performClick();
        assertEquals(url, shadowOf(activity).getResultIntent().getDataString());
        assertEquals("看过的网页", shadowOf(activity).getResultIntent().getStringExtra("title"));
    }

    @Test
    public void anExportedBakIsReadBackByTheImport() throws Exception {
        String url = "http://exported.example.com/";
        db.addBookmark("导出的书签", url, "导出组");
        BookmarkHistoryActivity activity = start();
        File bak = new File(App.getAppDir(), "screens_export.bak");
        // A file left from an earlier run is removed, so the wait on its length proves that this
        // export wrote it.
        bak.delete();

        // The name is typed without a suffix, and the file then appears as screens_export.bak in
        // the app dir.
        more(activity, 1);      // backup
        clickDialogItem(1);     // to the SD card
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.input)).setText("screens_export");
        clickDialogButton(R.id.Dialog_BtnOk);
        waitUntil(() -> bak.length() > 0);

        // Clearing empties the list, so the rows that come back can only come from the restore.
        more(activity, 0);      // clear
        clickDialogButton(R.id.Dialog_BtnOk);
        assertEquals(0, ((BookmarkListView) activity.findViewById(R.id.bookmarkhistory_bookmark_listview)).getCount());

        more(activity, 2);      // restore
        clickDialogItem(1);     // from the SD card: the file browser, showing .bak files
        // Restore starts FileBrowser for a result. The test builds that activity from the started
        // intent, taps the exported file and hands its result back with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileBrowser.class.getName(), pick.intent.getComponent().getClassName());
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, pick.intent).setup().get();
        ListView files = browser.findViewById(android.R.id.list);
        int position = 0;
        // The scan goes by file name. It would run past the list's end if the export were not
        // shown.
        while (!((File) files.getItemAtPosition(position)).getName().equals("screens_export.bak"))
            position++;
        files.performItemClick(null, position, position);
        shadowOf(activity).receiveResult(pick.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        waitUntil(() -> bookmarkRow(activity, url) != null);
        try (Cursor cursor = db.fetchBookmarks()) {
            while (cursor.moveToNext() && !url.equals(cursor.getString(2))) ;
            assertEquals("导出的书签", cursor.getString(1));
            assertEquals("导出组", cursor.getString(4));
        }
    }
}
