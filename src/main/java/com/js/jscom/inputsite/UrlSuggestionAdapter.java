/*
 * Supplies suggestion rows to the list. Each row is inflated fresh from input_site_suggestionrow
 * and filled with the item's title and url, hiding either TextView when its value is null or
 * empty. The list passed in is kept by reference, so getCount and getItem reflect later changes to
 * it.
 */
package com.js.jscom.inputsite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.js.jscom.R;

import java.util.List;

/**
 * 输入建议列表使用的适配器
 * 
 */
public class UrlSuggestionAdapter extends BaseAdapter {

	// 上下文对象
	private Context context;

	// 所有网址条目
	private List<UrlSuggestionItem> items;

	// 常量，表示从输入时从列表中取出记录时对应的键名
	public static final String URL_SUGGESTION_ID = "_id";
	public static final String URL_SUGGESTION_TYPE = "URL_SUGGESTION_TYPE";
	public static final String URL_SUGGESTION_TITLE = "URL_SUGGESTION_TITLE";
	public static final String URL_SUGGESTION_URL = "URL_SUGGESTION_URL";

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文对象
	 * @param objects
	 *            网址列表
	 */
	public UrlSuggestionAdapter(Context context, List<UrlSuggestionItem> objects) {

		items = objects;
		this.context = context;

	}

	/**
	 * 获取列表总数
	 * 
	 * @return 列表总数
	 */
	@Override
	public int getCount() {

		return items.size();

	}

	/**
	 * 获取某条item值
	 * 
	 * @param position
	 *            条目号
	 * @return 对应的网址条目，条目号越界时为null
	 */
	@Override
	public UrlSuggestionItem getItem(int position) {

		// Out-of-range positions give null instead of throwing; the activity reads position 0 even
		// when the list is empty.
		if (position < 0 || position >= getCount()) {
			return null;
		}

		return items.get(position);

	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart; clicks are resolved through the
		// clicked row's view instead.
		return 0;
	}

	/**
	 * 渲染view对象外观
	 * 
	 * @param position
	 *            条目号
	 * @param view
	 *            已创建好的view对象，本函数不复用它
	 * @return 已填充的view对象
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// 也是inflate出来的
		View row = View.inflate(context, R.layout.input_site_suggestionrow,
				null);

		// 填入标题值
		String title = getItem(position).getTitle();
		if (title == null || title.length() == 0) {
			((TextView) row.findViewById(R.id.SuggestionRow_Title))
					.setVisibility(View.GONE);
		} else {
			((TextView) row.findViewById(R.id.SuggestionRow_Title))
					.setText(title);
		}

		// 填入网址值
		String url = getItem(position).getUrl();
		if (url == null || url.length() == 0) {
			((TextView) row.findViewById(R.id.SuggestionRow_Url))
					.setVisibility(View.GONE);
		} else {
			((TextView) row.findViewById(R.id.SuggestionRow_Url))
					.setText(url);
		}

		return row;

	}

}
