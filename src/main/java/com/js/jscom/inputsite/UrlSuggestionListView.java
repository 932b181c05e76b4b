/*
 * A ListView that rebuilds its adapter on each call to fillData: it opens the shared DbAdapter,
 * loads suggestions for the text, installs a new UrlSuggestionAdapter and closes the database. If
 * opening or querying throws, the exception is printed and the previous adapter stays.
 */
package com.js.jscom.inputsite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.js.jscom.DbAdapter;

import java.util.List;

/**
 * 网址建议显示列表的listview控件，把其都封装起来，提供便方的初始化与界面刷新函数接口
 * 
 */
public class UrlSuggestionListView extends ListView {

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文对象
	 * @param attrs
	 *            界面定义时带的属性参数
	 */
	public UrlSuggestionListView(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	/**
	 * 根据输入框内容填充listview中的内容
	 * 
	 * @param text
	 *            输入框内容
	 */
	public void fillData(String text) {

		// 查询并初始化网址列表适配器
		try {
			DbAdapter dbAdapter = DbAdapter.getInstanse(this.getContext());
			dbAdapter.open();
			List<UrlSuggestionItem> datas = dbAdapter.getUrlSuggestions(text);
			this.setAdapter(new UrlSuggestionAdapter(this.getContext(), datas));
			dbAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
