/*
 * Robolectric tests of the address entry screen. Typed text filters stored bookmarks and history
 * into a suggestion list, and Go, a suggestion row or Cancel finishes the activity with a result
 * code and intent. Each test seeds data where needed, starts a fresh activity, types text and
 * checks the buttons, rows and result.
 */
package com.js.jscom.inputsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.js.jscom.DbAdapter;
import com.js.jscom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputSiteActivityTest {

    /** Started as the top bar starts it (extra "url"); the activity's result is what MainActivity.onActivityResult reads. */
    private InputSiteActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputSiteActivity.class).putExtra("url", "");
        return Robolectric.buildActivity(InputSiteActivity.class, intent).setup().get();
    }

    @Test
    public void typingListsBookmarksAndHistoryAndARowReturnsItsUrl() {
        // This seeds one bookmark and one history entry, both matching the text typed below.
        DbAdapter db = DbAdapter.getInstanse(RuntimeEnvironment.getApplication()).open();
        db.addBookmark("Kiwi 书签", "http://kiwi-bookmark.example.com/", "");
        db.addHistory("Kiwi 历史", "http://kiwi-history.example.org/page", null);
        InputSiteActivity activity = start();
        ((EditText) activity.findViewById(R.id.input_site_edittext)).setText("kiwi");

        // With text in the field, Go shows and Cancel is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_site_go_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.input_site_cancle_btn).getVisibility());
        UrlSuggestionListView list = activity.findViewById(R.id.input_site_listview);
        ListAdapter adapter = list.getAdapter();
        List<String> urls = new ArrayList<>();
        // Rows are built from the adapter directly, and each URL is read in adapter order.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            urls.add(((TextView) row.findViewById(R.id.SuggestionRow_Url)).getText().toString());
        }
        // a bookmark weighs more than a history entry with the same match
        assertEquals(List.of("http://kiwi-bookmark.example.com/", "http://kiwi-history.example.org/page"), urls);

        // Row 1 is the history entry. Tapping it finishes the activity with that URL as data.
        list.performItemClick(adapter.getView(1, null, list), 1, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://kiwi-history.example.org/page", shadowOf(activity).getResultIntent().getDataString());
    }

    @Test
    public void goReturnsTheFixedUrlAndCancelReturnsNothing() {
        InputSiteActivity activity = start();
        ((EditText) activity.findViewById(R.id.input_site_edittext)).setText(" www.example.net/a ");
        activity.findViewById(R.id.input_site_go_btn).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://www.example.net/a", result.getDataString());
        // The default of true means the check passes only if the extra is present and false.
        assertFalse(result.getBooleanExtra("isNewWindow", true));

        // A fresh activity with no text typed shows Cancel. Tapping it finishes the activity with
        // RESULT_CANCELED.
        InputSiteActivity cancelled = start();
        cancelled.findViewById(R.id.input_site_cancle_btn).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
