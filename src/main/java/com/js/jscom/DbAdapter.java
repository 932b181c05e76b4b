package com.js.jscom;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.ValueCallback;

import com.js.jscom.bookmarkhistory.BookmarkHistoryActivity;
import com.js.jscom.inputsite.UrlSuggestionItem;
import com.js.jscom.inputsite.UrlSuggestionItemComparator;
import com.js.jscom.window.BrowserWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 书签与历史记录数据库。每个进程一个实例，数据库打开后一直保持打开：
 * 调用者在 close() 之后仍会读取返回的游标，其它线程也可能同时在查询。
 * Cursors are read by position: 0 id, 1 title, 2 url, 3 date, 4 group (bookmarks) or extra (history).
 */
public class DbAdapter {

	private static final String DATABASE_NAME = "jscom.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_BOOKMARKS = "bookmarks";
	private static final String TABLE_HISTORY = "history";
	// "group" is an SQL keyword, so the group column is named grp.
	private static final String[] BOOKMARK_COLUMNS = {"_id", "title", "url", "date", "grp"};

	/**
	 * ORDER BY for each index of R.array.Bookmark_ExtraBtn_Sort (pref BookMarkSortMode, default 2):
	 * 0 by title, 1 by URL, 2 by date added, newest first.
	 */
	private static final String[] BOOKMARK_ORDERS = {"title COLLATE NOCASE, _id", "url COLLATE NOCASE, _id", "date DESC, _id DESC"};

	/**
	 * Each page is 100 rows, so fetchHistory(3) returns the newest 300.
	 */
	private static final int HISTORY_PAGE_SIZE = 100;
	// Days of history kept while setting_HistoryLimit has not been set; 0 or less keeps everything.
	private static final String DEFAULT_HISTORY_LIMIT_DAYS = "30";
	private static final String KEY_HISTORY_LIMIT = "setting_HistoryLimit";
	private static final String KEY_LAST_TRUNCATE_DAY = "lastTruncateHistoryDay";

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/**
	 * Written only inside the synchronized getInstanse, so two threads cannot create two adapters.
	 */
	private static DbAdapter instance;

	private final Context context;
	private final DatabaseHelper dbHelper;
	// The post* methods run here one after another, so their writes stay in order.
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * onCreate runs only when the database file does not exist yet. onUpgrade does nothing, so
	 * raising DATABASE_VERSION would keep the old tables as they are.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column order matches BOOKMARK_COLUMNS, because cursors are read by position. url
			// is NOT NULL, so inserting a null url fails and insert returns -1.
			db.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " (_id INTEGER PRIMARY KEY, title TEXT, url TEXT NOT NULL, date TEXT, grp TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (_id INTEGER PRIMARY KEY, title TEXT, url TEXT NOT NULL, date TEXT NOT NULL, extra TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 is the only schema so far.
		}
	}

	private DbAdapter(Context context) {
		this.context = context;
		this.dbHelper = new DatabaseHelper(context);
	}

	public static synchronized DbAdapter getInstanse(Context ctx) {
		if (instance == null) {
			// The application context is kept because the instance lives as long as the process
			// and must not hold an activity.
			instance = new DbAdapter(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 打开（必要时创建）数据库
	 */
	public DbAdapter open() {
		// Opening here makes onCreate run now rather than in the first query.
		dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Leaves the database open on purpose: cursors returned before it are read afterwards, and
	 * another thread may be between its own open() and close().
	 */
	public void close() {
	}

	/**
	 * After the first call, SQLiteOpenHelper hands back the same open database. Every query shares
	 * it.
	 */
	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	private static String formatDate(long millis) {
		// A new SimpleDateFormat is made on each call because the worker and the callers format
		// dates on different threads. The text is local time with no zone.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(millis));
	}

	// ---------------- 书签 ----------------

	public Cursor fetchBookmarks() {
		// The mode indexes BOOKMARK_ORDERS, so it must be 0 to 2. Any other value throws
		// ArrayIndexOutOfBoundsException.
		int mode = PreferenceManager.getDefaultSharedPreferences(context).getInt(BookmarkHistoryActivity.Key_BookMarkSortMode, 2);
		return db().query(TABLE_BOOKMARKS, BOOKMARK_COLUMNS, null, null, null, null, BOOKMARK_ORDERS[mode]);
	}

	/**
	 * 所有非空的分组名
	 */
	public String[] fetchBookmarkGroups() {
		// grp != '' also drops NULL groups, because a NULL comparison is never true. DISTINCT
		// returns each name once.
		Cursor cursor = db().rawQuery("SELECT DISTINCT grp FROM " + TABLE_BOOKMARKS + " WHERE grp != '' ORDER BY grp", null);
		try {
			String[] groups = new String[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				groups[i] = cursor.getString(0);
			}
			return groups;
		} finally {
			cursor.close();
		}
	}

	public long addBookmark(String title, String url, String group) {
		return addBookmark(title, url, group, null);
	}

	/**
	 * @param date 空时使用当前时间
	 * @return 新记录的id，失败时为-1
	 */
	public long addBookmark(String title, String url, String group, String date) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("date", TextUtils.isEmpty(date) ? formatDate(System.currentTimeMillis()) : date);
		values.put("grp", group);
		// Returns -1 when the row cannot be inserted.
		return db().insert(TABLE_BOOKMARKS, null, values);
	}

	/**
	 * 在工作线程中添加书签，并在该线程中回调新记录的id（失败时为-1）
	 */
	public void postAddBookmark(final String title, final String url, final String group, final ValueCallback<Long> callback) {
		// The callback runs on the worker thread, not the UI thread. It is always called, with -1
		// on failure, so it must not be null.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				long rowId = -1;
				try {
					rowId = addBookmark(title, url, group);
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onReceiveValue(rowId);
			}
		});
	}

	/**
	 * 在工作线程中修改书签的标题、网址和分组，并在该线程中回调是否成功
	 */
	public void postUpdateBookmark(final long rowId, final String title, final String url, final String group, final ValueCallback<Boolean> callback) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					ContentValues values = new ContentValues();
					values.put("title", title);
					values.put("url", url);
					values.put("grp", group);
					// Only title, url and grp change, and the date added stays. success is false
					// when no row has that id.
					success = db().update(TABLE_BOOKMARKS, values, "_id = ?", new String[]{String.valueOf(rowId)}) > 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onReceiveValue(success);
			}
		});
	}

	public boolean deleteBookmark(long rowId) {
		return db().delete(TABLE_BOOKMARKS, "_id = ?", new String[]{String.valueOf(rowId)}) > 0;
	}

	/**
	 * @return 第一条该网址的书签id，没有时为-1
	 */
	public long getBookmarkIdFromUrl(String url) {
		// The url must match exactly, case included. If a url is bookmarked twice, the oldest row
		// wins.
		Cursor cursor = db().rawQuery("SELECT _id FROM " + TABLE_BOOKMARKS + " WHERE url = ? ORDER BY _id LIMIT 1", new String[]{url});
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public void clearBookmarks() {
		db().delete(TABLE_BOOKMARKS, null, null);
	}

	// ---------------- 历史记录 ----------------

	/**
	 * @return 最新的 page*100 条历史记录，新的在前
	 */
	public Cursor fetchHistory(int page) {
		// Rows are ordered by _id, not by date. Each page includes the earlier ones: page 2 is the
		// newest 200 rows, and page 0 returns none.
		return db().rawQuery("SELECT _id, title, url, date, extra FROM " + TABLE_HISTORY + " ORDER BY _id DESC LIMIT ?",
				new String[]{String.valueOf(page * HISTORY_PAGE_SIZE)});
	}

	public void addHistory(String title, String url, String extra) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("date", formatDate(System.currentTimeMillis()));
		values.put("extra", extra);
		db().insert(TABLE_HISTORY, null, values);
	}

	/**
	 * 在工作线程中记录历史，并每天一次删除超出保留天数的历史记录
	 */
	public void postAddHistory(final String title, final String url, final String extra) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					addHistory(title, url, extra);
					// Runs right after the insert on the same worker, so it never overlaps another
					// post* write.
					truncateHistoryOncePerDay();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Deletes history older than setting_HistoryLimit days, at most once a local day.
	 * lastTruncateHistoryDay holds the local day number (days since 1970) of the last run;
	 * SettingActivity resets it to 0 when the limit changes.
	 */
	private void truncateHistoryOncePerDay() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		// Shifts to local time before dividing. At 17:00 UTC with a +8h offset (01:00 local), the
		// day number is one more than the UTC day.
		int today = (int) ((now + TimeZone.getDefault().getOffset(now)) / DateUtils.DAY_IN_MILLIS);
		// The default 0 is never today, so the first add on a fresh install truncates.
		if (sp.getInt(KEY_LAST_TRUNCATE_DAY, 0) == today) {
			return;
		}
		// The limit is stored as text. A non-number throws here, the worker catches it, the day is
		// not recorded, and the next add tries again.
		int days = Integer.parseInt(sp.getString(KEY_HISTORY_LIMIT, DEFAULT_HISTORY_LIMIT_DAYS));
		// DAY_IN_MILLIS is a long, so the product cannot overflow int. 30 days puts the cutoff
		// 2,592,000,000 ms back.
		if (days > 0) {
			// Dates are yyyy-MM-dd'T'HH:mm:ss.SSS, so text order is time order.
			db().delete(TABLE_HISTORY, "date < ?", new String[]{formatDate(now - days * DateUtils.DAY_IN_MILLIS)});
		}
		// The day is recorded even when days <= 0, so the check is skipped until tomorrow.
		sp.edit().putInt(KEY_LAST_TRUNCATE_DAY, today).commit();
	}

	public void deleteFromHistory(long id) {
		db().delete(TABLE_HISTORY, "_id = ?", new String[]{String.valueOf(id)});
	}

	public void clearHistory() {
		db().delete(TABLE_HISTORY, null, null);
	}

	// ---------------- 网址建议 ----------------

	/**
	 * 标题或网址包含 text 的书签和历史记录，每个网址一条（书签优先），按权值从大到小排序。
	 * Each table gives at most 20 addresses, the latest first.
	 */
	public List<UrlSuggestionItem> getUrlSuggestions(String text) {
		List<UrlSuggestionItem> items = new ArrayList<UrlSuggestionItem>();
		// Empty or null text returns an empty list without a query.
		if (TextUtils.isEmpty(text)) {
			return items;
		}
		// A plain substring: LIKE's wildcards in the text are escaped.
		String like = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		String[] args = {like, like};
		Map<String, UrlSuggestionItem> byUrl = new LinkedHashMap<String, UrlSuggestionItem>();
		// Bookmarks go in first, so a url found in both tables keeps the bookmark item. Only then
		// are the items sorted.
		addUrlSuggestions(byUrl, TABLE_BOOKMARKS, text, args, true);
		addUrlSuggestions(byUrl, TABLE_HISTORY, text, args, false);
		items.addAll(byUrl.values());
		Collections.sort(items, new UrlSuggestionItemComparator());
		return items;
	}

	private void addUrlSuggestions(Map<String, UrlSuggestionItem> byUrl, String table, String text, String[] args, boolean isBookmark) {
		// With a single MAX aggregate, SQLite takes the bare title from the row with the largest
		// _id, which is the latest title for that url.
		Cursor cursor = db().rawQuery("SELECT title, url, MAX(_id) AS last FROM " + table
				+ " WHERE title LIKE ? ESCAPE '\\' OR url LIKE ? ESCAPE '\\' GROUP BY url ORDER BY last DESC LIMIT 20", args);
		try {
			while (cursor.moveToNext()) {
				String url = cursor.getString(1);
				if (!byUrl.containsKey(url)) {
					byUrl.put(url, new UrlSuggestionItem(text, cursor.getString(0), url, isBookmark));
				}
			}
		} finally {
			cursor.close();
		}
	}

	// ---------------- 窗口 ----------------

	/**
	 * Windows are not kept in the database: they are saved to BrowserWindowCacheHelper's files.
	 * So nothing is stored here, and null tells MainActivity to restore from those files.
	 */
	public ArrayList<BrowserWindow> fetchWindows() {
		return null;
	}
}
