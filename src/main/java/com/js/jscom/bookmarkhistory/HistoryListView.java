/*
 * Hosts the history RecyclerView and loads history from the database in growing pages. Loads start
 * when the view is built and again as scrolling nears the end. A background task runs initCursor,
 * which fetches the rows for the current page into the shared cursor field. On the UI thread,
 * showCursor then hands that cursor to the adapter and the page number goes up. fillData and
 * clearData do the same fetch on the calling thread, using the page value as it stands.
 */
package com.js.jscom.bookmarkhistory;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.js.jscom.DbAdapter;
import com.js.jscom.utils.AsyncTaskBase;

public class HistoryListView extends FrameLayout {

    private RecyclerView listView;
    BookmarkHistoryActivity activity;
    private HistoryAdapter adapter;

    private Cursor cursor;

    /**
     * The page number for the next fetch. It goes up after each background load and goes back to 1
     * only in clearData.
     */
    private int page = 1;
    /**
     * Makes startLoadMoreOnce act only on its first call. Later calls do nothing.
     */
    private boolean isLoadMoreOnce = false;
    /**
     * Set while a background load runs, so scroll events cannot start a second, overlapping fetch.
     */
    private boolean isLoadingMore = false;

    public HistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BookmarkHistoryActivity) context;
        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // setHasFixedSize tells the RecyclerView that data changes do not resize the list itself.
        listView.setHasFixedSize(true);
        listView.setNestedScrollingEnabled(false);

        addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        adapter = new HistoryAdapter(context, null);
        listView.setAdapter(adapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (isLoadingMore) {
                    return;
                }

                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // 滑动到倒数第3个的时候开加载
                if (lastVisibleItemPosition >= totalItemCount - 3) {
                    loadMore();
                }
            }
        });
        startLoadMore();
    }

    private void loadMore() {
        isLoadingMore = true;
        new AsyncTaskBase(activity) {
            @Override
            public Boolean doInBackground(Void... params) {
                initCursor();
                // A full result, such as exactly 200 rows for page 2, suggests more may exist; the
                // value is not used afterwards. A first load that failed leaves cursor null.
                return cursor != null && cursor.getCount() == page * 100;
            }

            @Override
            public void onPostExecute(Boolean result) {
                // Runs on the UI thread after the fetch. Bumping the page here means the next
                // scroll-triggered load asks for a larger page.
                page++;
                showCursor();

                // Cleared only after the new cursor is shown, so a scroll caused by the update
                // cannot start a fetch first.
                isLoadingMore = false;
            }
        }.execute();
    }

    public void startLoadMoreOnce() {
        if (isLoadMoreOnce) {
            return;
        }
        isLoadMoreOnce = true;

        startLoadMore();
    }

    private void startLoadMore() {
        loadMore();
    }

    /**
     * Reloads at the current page value without moving it on, and runs the database query on the
     * calling thread.
     */
    public void fillData() {
        initCursor();
        showCursor();
    }

    public void showCursor() {
        adapter.changeCursor(cursor);
    }

    public void initCursor() {
        try {
            DbAdapter dba = DbAdapter.getInstanse(getContext());
            dba.open();
            // If opening or querying fails, the error is printed and the cursor field keeps its
            // previous value.
            cursor = dba.fetchHistory(page);
            dba.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearData() {
        try {
            DbAdapter dba = DbAdapter.getInstanse(getContext());
            dba.open();
            dba.clearHistory();
            dba.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The page goes back to 1 before the reload, so paging restarts from the first page.
        page = 1;
        fillData();
    }

    public int getCount() {
        // Counts only the rows of the cursor now shown, not all stored history.
        return adapter.getItemCount();
    }
}
