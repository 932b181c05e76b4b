/*
 * Shows the bookmarks as an expandable list backed by the adapter from createAdapter, which init
 * builds once and expands the first group when there is one. fillData asks that adapter to
 * refresh.
 */
package com.js.jscom.bookmarkhistory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

public class BookmarkListView extends ExpandableListView {
	BaseExpandableListAdapter adapter;

	public BookmarkListView(Context context) {
		super(context);
		init();
	}

	public BookmarkListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		try {
			setAdapter(adapter = createAdapter());
			if (adapter.getGroupCount() > 0) {
				expandGroup(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setDividerHeight(1);
		setGroupIndicator(null);
	}

	public BaseExpandableListAdapter createAdapter() {
		return new BookmarkAdapter(getContext());
	}

	public void fillData() {
		adapter.notifyDataSetChanged();
		// The first group is expanded again only when it is the only group.
		if (adapter.getGroupCount() == 1) {
			expandGroup(0);
		}
	}
}
