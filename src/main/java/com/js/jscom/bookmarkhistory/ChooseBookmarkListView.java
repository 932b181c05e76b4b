/*
 * Presents the bookmark tree with ChooseBookmarkAdapter in place of the plain adapter and opens
 * every group after loading. It also exposes the adapter's picked bookmarks to callers.
 */
package com.js.jscom.bookmarkhistory;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

public class ChooseBookmarkListView extends BookmarkListView {

    public ChooseBookmarkListView(Context context) {
        super(context);
    }

    @Override
    public void init() {
        super.init();

        // Runs after super.init(), so the adapter is already filled and every group opens with its
        // rows visible.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    @Override
    public BaseExpandableListAdapter createAdapter() {
        return new ChooseBookmarkAdapter(getContext(), this);
    }

    public List<BookmarkAdapter.BookMark> getChoose() {
        return ((ChooseBookmarkAdapter) adapter).getChoose();
    }
}
