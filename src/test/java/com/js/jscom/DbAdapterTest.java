/*
 * Robolectric tests cover DbAdapter bookmarks, history paging and day-based truncation, URL
 * suggestions, and the unpacking of the home page zip. setUp clears the static instance by
 * reflection, so getInstanse builds a fresh adapter for each test's data folder, and then opens
 * it. The post* methods report through a ValueCallback on a worker; await blocks on a latch until
 * that callback fires. The helpers read one cursor column into a list and close the cursor.
 */
package com.js.jscom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.webkit.ValueCallback;

import com.js.jscom.bookmarkhistory.BookmarkHistoryActivity;
import com.js.jscom.inputsite.UrlSuggestionItem;
import com.js.jscom.utils.ZipUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
    private Context context;
    private DbAdapter db;

    @Before
    public void setUp() throws Exception {
        // Each test has its own data folder, so the process-wide instance is made again.
        Field instance = DbAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        db = DbAdapter.getInstanse(context).open();
    }

    /** Runs a post* call and waits for its callback on the worker thread. */
    private <T> T await(java.util.function.Consumer<ValueCallback<T>> call) throws InterruptedException {
        // The lambda can capture only effectively final locals, so the result travels through a
        // one-element array.
        final Object[] result = new Object[1];
        final CountDownLatch latch = new CountDownLatch(1);
        call.accept(value -> {
            result[0] = value;
            latch.countDown();
        });
        // Fails after ten seconds if the callback never fires, instead of hanging the test.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return (T) result[0];
    }

    /**
     * Reads the column from every remaining row, then closes the cursor; callers pass a fresh
     * cursor positioned before the first row.
     */
    private List<String> column(Cursor c, int index) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(index));
        }
        c.close();
        return values;
    }

    private List<String> bookmarkTitles(int sortMode) {
        // fetchBookmarks reads its sort order from this preference, so it is written before the
        // query.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(BookmarkHistoryActivity.Key_BookMarkSortMode, sortMode).commit();
        // Reopens the adapter, since the previous call closed it.
        db.open();
        Cursor c = db.fetchBookmarks();
        db.close(); // BookmarkAdapter reads the cursor after close()
        return column(c, 1);
    }

    @Test
    public void bookmarksAreAddedEditedGroupedSortedAndDeleted() throws Exception {
        long a = db.addBookmark("b", "http://c.example/", "g1", "2020-01-01T00:00:00.000");
        db.addBookmark("c", "http://a.example/", "", "2022-01-01T00:00:00.000");
        db.addBookmark("a", "http://b.example/", "g2", "2023-01-01T00:00:00.000");
        // Added through the worker with no date, so it is stamped with the current time.
        long d = this.<Long>await(cb -> db.postAddBookmark("d", "http://d.example/", "g2", cb));
        assertTrue(d > a);
        assertEquals(d, db.getBookmarkIdFromUrl("http://d.example/"));
        // The entries of R.array.Bookmark_ExtraBtn_Sort: title, URL, date added (newest first).
        assertEquals(List.of("a", "b", "c", "d"), bookmarkTitles(0));
        // Sorted by URL: a.example (c), b.example (a), c.example (b), d.example (d).
        assertEquals(List.of("c", "a", "b", "d"), bookmarkTitles(1));
        assertEquals("d", bookmarkTitles(2).get(0)); // added now, with no date given
        // The rest go newest first: a (2023), c (2022), b (2020).
        assertEquals(List.of("a", "c", "b"), bookmarkTitles(2).subList(1, 4));
        // The groups g1, empty, g2 and g2 yield only g1 and g2, so duplicates and the empty group
        // are left out.
        assertArrayEquals(new String[]{"g1", "g2"}, db.fetchBookmarkGroups());

        assertTrue(this.<Boolean>await(cb -> db.postUpdateBookmark((int) a, "b2", "http://e.example/", "g3", cb)));
        // The update replaced the URL, so the old one no longer finds a bookmark.
        assertEquals(-1, db.getBookmarkIdFromUrl("http://c.example/"));
        assertEquals(a, db.getBookmarkIdFromUrl("http://e.example/"));
        // g1 disappears once its only bookmark has moved to g3.
        assertArrayEquals(new String[]{"g2", "g3"}, db.fetchBookmarkGroups());
        Cursor c = db.fetchBookmarks();
        // The sort mode is still 2 from the last bookmarkTitles call, and b2 (2020) is the oldest,
        // so it is the last row; column 4 holds its group.
        c.moveToLast();
        assertEquals("g3", c.getString(4));
        c.close();

        assertTrue(db.deleteBookmark(db.getBookmarkIdFromUrl("http://e.example/")));
        assertEquals(-1, db.getBookmarkIdFromUrl("http://e.example/"));
        // The same id deleted twice returns false the second time.
        assertFalse(db.deleteBookmark(a));
        db.clearBookmarks();
        assertEquals(0, bookmarkTitles(2).size());
    }

    @Test
    public void historyPagesNewestFirstWithLocalDates() throws Exception {
        // One second of slack below the start time for the stored timestamps.
        long before = System.currentTimeMillis() - 1000;
        // Inserts 101 rows, t0 through t100.
        for (int i = 0; i <= 100; i++) {
            db.addHistory("t" + i, "http://h.example/" + i, "{\"name\":\"w\"}");
        }
        Cursor page1 = db.fetchHistory(1);
        // A page holds 100 rows, and page 1 starts with the newest entry.
        assertEquals(100, page1.getCount());
        page1.moveToFirst();
        assertEquals("http://h.example/100", page1.getString(2));
        // Dates are stored as local time without a zone, so they parse with a pattern in the
        // default zone.
        long date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(page1.getString(3)).getTime();
        assertTrue(date >= before && date <= System.currentTimeMillis());
        assertEquals("{\"name\":\"w\"}", page1.getString(4));
        page1.close();
        Cursor page2 = db.fetchHistory(2);
        // Page 2 returns every row up to 200, so all 101 are here.
        assertEquals(101, page2.getCount());
        page2.moveToLast();
        // The last row is the oldest, t0; deleting it makes row 99 of page 2 become /1.
        db.deleteFromHistory(page2.getInt(0));
        page2.close();
        assertEquals("http://h.example/1", column(db.fetchHistory(2), 2).get(99));
        db.clearHistory();
        assertEquals(0, db.fetchHistory(1).getCount());
    }

    /** Adds a history row dated two days ago, through the adapter's own connection. */
    private void addOldHistory(String url) throws Exception {
        db.addHistory("old", url, "");
        // addHistory stamps the current time, so the row is backdated directly through the
        // adapter's own helper.
        Field helper = DbAdapter.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        // Two days of 86,400,000 ms each before now.
        String twoDaysAgo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(System.currentTimeMillis() - 2 * 86400000L);
        ((SQLiteOpenHelper) helper.get(db)).getWritableDatabase()
                .execSQL("UPDATE history SET date = ? WHERE url = ?", new Object[]{twoDaysAgo, url});
    }

    /** postAddHistory, then waits for the worker (the post* calls run in order). */
    private List<String> postHistoryAndList(String url) throws Exception {
        db.postAddHistory("new", url, "");
        // The bookmark post serves only as a barrier: posts run in order, so its callback means
        // the history post has finished.
        this.<Long>await(cb -> db.postAddBookmark("x", "http://x.example/", "", cb));
        return column(db.fetchHistory(1), 2);
    }

    @Test
    public void historyBeyondTheLimitInDaysIsTruncatedOnceADay() throws Exception {
        // Keeps history for one day, so the two-day-old rows are due for removal.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_HistoryLimit", "1").commit();
        addOldHistory("http://old1.example/");
        // The first post of the day truncates, so old1 is gone and only n1 remains.
        assertEquals(List.of("http://n1.example/"), postHistoryAndList("http://n1.example/"));
        addOldHistory("http://old2.example/");
        // Already truncated today.
        assertTrue(postHistoryAndList("http://n2.example/").contains("http://old2.example/"));
        // SettingActivity resets the day when the limit changes.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lastTruncateHistoryDay", 0).commit();
        // With the day reset, truncation runs again and removes old2.
        assertEquals(List.of("http://n3.example/", "http://n2.example/", "http://n1.example/"),
                postHistoryAndList("http://n3.example/"));
    }

    @Test
    public void suggestionsComeFromBothTablesOncePerUrl() throws Exception {
        db.addBookmark("News", "http://bm.example/", "");
        db.addHistory("News", "http://bm.example/", "");
        db.addBookmark("mark", "http://only.example/news", "g");
        db.addHistory("other", "http://site.example/news", "");
        // The same URL stored twice in history still yields a single suggestion.
        db.addHistory("other", "http://site.example/news", "");
        db.addHistory("nothing", "http://x.example/", "");
        List<String> urls = new ArrayList<>();
        // The upper-case query matches News and .../news, so matching ignores case.
        for (UrlSuggestionItem item : db.getUrlSuggestions("NEWS")) {
            urls.add(item.getUrl());
        }
        // Bookmarks weigh more than history, and a title match more than a URL match.
        assertEquals(List.of("http://bm.example/", "http://only.example/news", "http://site.example/news"), urls);
        // An empty query gives no suggestions at all.
        assertTrue(db.getUrlSuggestions("").isEmpty());
        assertTrue(db.getUrlSuggestions("%").isEmpty()); // the text is not a LIKE pattern
    }

    @Test
    public void appStartUnpacksTheHomePage() throws Exception {
        File home = new File(App.getHomeFileDataPath());
        // Deleted first, so the length check proves the file is written again.
        home.delete();
        App.unzipAssetHomeFileToData();
        assertTrue(home.length() > 0);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The entry name climbs one folder above the target with ../.
        zip.putNextEntry(new ZipEntry("../evil.txt"));
        zip.close();
        try {
            // The target is the home file's folder, so ../evil.txt would land in its parent; unzip
            // must throw instead.
            ZipUtil.unzip(new ByteArrayInputStream(bytes.toByteArray()), home.getParent());
            throw new AssertionError("an entry outside the folder was written");
        } catch (IOException expected) {
        }
        // Checks that the entry was not written before the exception was thrown.
        assertFalse(new File(home.getParentFile().getParentFile(), "evil.txt").exists());
    }
}
