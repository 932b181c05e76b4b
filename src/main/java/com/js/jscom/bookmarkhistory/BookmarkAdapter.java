/*
 * Loads every bookmark from the database into a map sorted by group name and shows them in an
 * expandable list, with one header per group and one row per bookmark. initData rebuilds data and
 * groupKeys together, and every position-based getter looks up groupKeys first and then data, so
 * the two must always be replaced as a pair. notifyDataSetChanged reloads from the database before
 * the list redraws, and the edit and delete dialogs call it when they finish. Row taps and the
 * long-press actions only do something when the context is a BookmarkHistoryActivity.
 */
package com.js.jscom.bookmarkhistory;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.js.jscom.App;
import com.js.jscom.CrashReport;
import com.js.jscom.DbAdapter;
import com.js.jscom.R;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.BookmarkDialogBuilder;
import com.js.jscom.utils.MyUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * 书签适配器。
 */
public class BookmarkAdapter extends BaseExpandableListAdapter
{
	protected Context context = null;
	/**
	 * The TreeMap keeps group names sorted, so the empty-string group that holds ungrouped
	 * bookmarks sorts before every named group.
	 */
	protected Map<String, ArrayList<BookMark>> data = new TreeMap<String, ArrayList<BookMark>>();
	/**
	 * Each list group position is an index into this list, which is built from the map's key set
	 * in the same sorted order.
	 */
	protected ArrayList<String> groupKeys = new ArrayList<String>();

	public BookmarkAdapter(final Context context)
	{
		this.context = context;
		// If loading fails, the adapter keeps its empty collections, so the list shows no groups.
		// The user gets a prompt and the exception is reported.
		try
		{
			initData();
		} catch (Exception e)
		{
			e.printStackTrace();
			new BasicDialogBuilder(context).setTitle(R.string.Commons_Prompt)
					.setMessage("载入书签失败，请重试").setPositiveButton(null)
					.show();

			CrashReport.postCatchedException(e);
		}
	}

	/**
	 * 使用数据库初始化
	 */
	private void initData() throws Exception
	{
		final DbAdapter db = DbAdapter.getInstanse(context);
		db.open();
		// Columns are read by index: 0 is the id, 1 the title, 2 the URL and 4 the group. Column 3
		// is not read.
		final Cursor cursor = db.fetchBookmarks();
		db.close();
		data = new TreeMap<String, ArrayList<BookMark>>();
		while (cursor.moveToNext())
		{
			Integer id = cursor.getInt(0);
			String title = cursor.getString(1);
			String url = cursor.getString(2);
			String group = cursor.getString(4);
			// A null group becomes the empty string so all ungrouped bookmarks share one key. A
			// TreeMap with natural ordering does not accept a null key.
			if (group == null)
			{
				group = "";
			}

			ArrayList<BookMark> list = data.get(group);
			if (list == null)
			{
				list = new ArrayList<BookMark>();
				data.put(group, list);
			}
			list.add(new BookMark(id, url, title, group));
		}
		// The key list is taken only after the map is fully built, so its positions line up with
		// every group in data.
		groupKeys = new ArrayList<String>(data.keySet());

		cursor.close();
	}

	@Override
	public void notifyDataSetChanged()
	{
		try
		{
			// The reload must come before super.notifyDataSetChanged so the list redraws from the
			// new data. Reload errors are only printed here.
			initData();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		super.notifyDataSetChanged();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 分组的数量
	 */
	public int getGroupCount()
	{
		return this.data.size();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 指定组中数据项的数量
	 */
	public int getChildrenCount(int groupPosition)
	{
		return this.data.get(groupKeys.get(groupPosition)).size();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 指定组的数据对象
	 */
	public ArrayList<BookMark> getGroup(int groupPosition)
	{
		return this.data.get(groupKeys.get(groupPosition));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 指定组中某个项的数据对象
	 */
	public BookMark getChild(int groupPosition, int childPosition)
	{
		return this.data.get(groupKeys.get(groupPosition)).get(childPosition);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 指定组的ID
	 */
	public long getGroupId(int groupPosition)
	{
		// The group ID comes from the group name's hash, so a group keeps the same ID across
		// reloads even when its position shifts. hasStableIds depends on this.
		return groupKeys.get(groupPosition).hashCode();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 指定项的ID
	 */
	public long getChildId(int groupPosition, int childPosition)
	{
		// The child ID is the bookmark's database id, which also stays the same across reloads.
		return getChild(groupPosition, childPosition).bookmarkId;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return ID是否稳定
	 */
	public boolean hasStableIds()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 显示分组的视图
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{
		TextView tv = null;
		if (convertView == null)
			tv = new TextView(context);
		else
			tv = (TextView) convertView;

		final String group = groupKeys.get(groupPosition);
		// The header is hidden only when there is one group and its name is empty. For example, if
		// every bookmark has a null group, data holds the single key "" and hideGroup is true.
		final boolean hideGroup = getGroupCount() <= 1
				&& TextUtils.isEmpty(group);

		// A recycled header may have been hidden before, so its height, padding and background are
		// set on every bind, whichever way the flag goes.
		tv.setMaxHeight(hideGroup ? 0 : Integer.MAX_VALUE);
		tv.setText(TextUtils.isEmpty(group) ? 
				context.getString(R.string.EditBookmarkActivity_DefaultGroup) 
				: group);

		// The 12 dp padding is converted to pixels by App.convertDpi. Zero padding is used when
		// the header is hidden.
		final int padding = (int)(hideGroup ? 0 : App.convertDpi(12));
		tv.setPadding(padding, padding, padding, padding);
		tv.setCompoundDrawablePadding(padding);

		tv.setBackgroundResource(hideGroup ? 0 : R.drawable.btn_white);

		tv.setCompoundDrawablesWithIntrinsicBounds(isExpanded ? R.drawable.icon_arrow_top : R.drawable.icon_arrow_bottom, 0, 0, 0);
		return tv;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 显示子项的视图
	 */
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{
		final BookMark bookMark = getChild(groupPosition, childPosition);
		if (convertView == null)
		{
			convertView = View.inflate(context,
					R.layout.bookmarkhistory_bookmarkrow, null);
		}
		

		((TextView) convertView.findViewById(R.id.BookmarkRow_Title))
				.setText(bookMark.title);
		((TextView) convertView.findViewById(R.id.BookmarkRow_Url))
				.setText(bookMark.url);

		// Both listeners are replaced on every bind because convertView may be a recycled row that
		// belonged to another bookmark.
		convertView.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				onBookMarkLongClick(bookMark, v);
				return true;
			}
		});

		convertView

		.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The bookmark is looked up again from the positions captured when the row was
				// bound.
				final BookMark bookMark = getChild(groupPosition, childPosition);
				if (context instanceof BookmarkHistoryActivity)
					((BookmarkHistoryActivity) context).finishAndReturnUrl(
							false, bookMark.url, bookMark.title);
			}
		});
		return convertView;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 指定子项是否可选中
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}

	/**
	 * 长按某个书签显示功能选项
	 * 
	 * @param bookMark 被长按的书签
	 * @param v 被长按的视图
	 * @return 是否显示了选项
	 */
	public boolean onBookMarkLongClick(final BookMark bookMark, final View v)
	{
		// When the host is not a BookmarkHistoryActivity, no menu is shown and false is returned.
		if(!(context instanceof BookmarkHistoryActivity))
		{
			return false;
		}
		
		final Integer bookmarkId = bookMark.bookmarkId;
		final String title = bookMark.title;
		final String url = bookMark.url;
		final String group = bookMark.group;
		final BookmarkHistoryActivity bookmarkHistoryActivity = (BookmarkHistoryActivity)context;
		
		new BasicDialogBuilder(context).setItems(
				R.array.Bookmark_Item_LongClick,
				new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						// The index of the tapped item picks the action, so the order of
						// R.array.Bookmark_Item_LongClick must match these five branches.
						if (which == 0) // 载入
						{
							bookmarkHistoryActivity
									.finishAndReturnUrl(false, url, title);
						}
						else if (which == 1) // 新标签页打开
						{
							bookmarkHistoryActivity
									.finishAndReturnUrl(true, url, title);
						}
						else if (which == 2) // 编辑
						{
							// When the edit dialog's button is pressed, the list is reloaded so
							// changes to the title, URL or group appear.
							new BookmarkDialogBuilder(bookmarkHistoryActivity,
									bookmarkId, title, url, group)
									.show(new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											notifyDataSetChanged();
										}
									});
						}
						else if (which == 3) // 复制网址
						{
							
							MyUtils.copyTextToClipboard(context, url, context.getString(R.string.EditBookmarkActivity_CopySuccess));
						}
						else if (which == 4) // 删除
						{
							new BasicDialogBuilder(bookmarkHistoryActivity)
									.setTitle(R.string.Commons_Prompt)
									.setIcon(R.drawable.icon_bookmark)
									.setMessage(R.string.Commons_DeleteSure)
									.setPositiveButton(
											R.string.Commons_Delete,
											new DialogInterface.OnClickListener()
											{
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													try
													{
														// The row is deleted by its database id and the list
														// is reloaded. A failure is only printed, and the
														// list stays as it was.
														final DbAdapter db = DbAdapter
																.getInstanse(context);
														db.open();
														db.deleteBookmark(bookmarkId.intValue());
														db.close();
														notifyDataSetChanged();
													} catch (Exception e)
													{
														e.printStackTrace();
													}
												}
											})
									.setNegativeButton(R.string.Commons_Cancel,
											null).create().show();
						}

					}
				}).create().show();
		return true;
	}

	
	/**
	 * Holds one bookmark row as read by initData. The group is the empty string for ungrouped
	 * bookmarks.
	 */
	public static class BookMark
	{
		public final int bookmarkId;
		public final String url;
		public final String title;
		public final String group;

		public BookMark(final int bookmarkId, final String url,
				final String title, final String group)
		{
			this.bookmarkId = bookmarkId;
			this.url = url;
			this.title = title;
			this.group = group;
		}
	}
}
