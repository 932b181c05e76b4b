/*
 * Lets the user type a web address or a search phrase and hands the chosen URL back to the calling
 * activity as the result intent's data. onCreate reads the search flag from the launching intent
 * and adapts the button and hint. Each text change refreshes the suggestion list and toggles the
 * buttons. The go button, the keyboard's Go action and a tapped suggestion all end in
 * finishAndReturnUrl. Search mode appends the URL-encoded text to a fixed search address, while
 * address mode normalises the input through WebCoreHelper and rejects an empty result.
 */
package com.js.jscom.inputsite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.js.jscom.ParentActivity;
import com.js.jscom.R;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.WebCoreHelper;

import java.net.URLEncoder;

/**
 * 输入网址界面的Activity
 * 
 */
public class InputSiteActivity extends ParentActivity implements TextWatcher,
		AdapterView.OnItemClickListener {

	/**
	 * 是否是启动搜索框（false是启动普通输入网址框）
	 */
	private boolean isSearch = false;

	/**
	 * 启动时带的url参数
	 */
	public static final String Extra_Url = "url";

	/**
	 * 启动时带的isSearch参数
	 */
	public static final String Extra_IsSearch = "search";

	/**
	 * 用来输入网址的输入框
	 */
	EditText siteEt;

	/**
	 * 网址建议列表框
	 */
	UrlSuggestionListView urlSuggestionListView;

	/**
	 * 百度搜索的URL头
	 */
	public final static String BaiduSearchHead = "http://wap.baidu.com/s?word=";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.input_site_layout);

		// 获取相关控件
		urlSuggestionListView = (UrlSuggestionListView) findViewById(R.id.input_site_listview);
		urlSuggestionListView.setOnItemClickListener(this);
		siteEt = (EditText) findViewById(R.id.input_site_edittext);
		siteEt.addTextChangedListener(this);
		siteEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Every editor action is reported as handled, but only Go acts, by routing through
				// onclick as though the go button had been pressed.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onclick(findViewById(R.id.input_site_go_btn));
					return true;
				}
				return true;
			}
		});

		// 获取启动时的参数，看条是输入网址框还是搜索框
		try {
			Intent it = getIntent();
			// A missing extra defaults to address mode.
			isSearch = getIntent().getBooleanExtra(Extra_IsSearch, false);
			if (isSearch) {
				// 如果是搜索框，则需要做相应的界面处理
				Button goBtn = (Button) (findViewById(R.id.input_site_go_btn));
				goBtn.setText(R.string.Commons_Search);
				EditText edit = (EditText) findViewById(R.id.input_site_edittext);
				edit.setHint(R.string.InputSite_PleaseInputSearchText);
			} else {
				// 如果是输入网址框，则需要对输入框赋值网址
				siteEt.setText(it.getStringExtra(Extra_Url));
				// Selecting the whole prefilled address lets the first keystroke replace it.
				siteEt.setSelection(0, siteEt.getText().length());
			}

		} catch (Exception e) {
		}

		// 显示输入法
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				MyUtils.showSystemInputBord(siteEt);
			}
		}, 200);

	}

	/**
	 * 按钮或文字框点击事件的路由函数
	 * 
	 * @param view
	 *            按钮或文字框
	 */
	public void onclick(View view) {

		// 根据不同的按钮进行对应的处理
		int id = view.getId();

		if (id == R.id.input_site_cancle_btn) {
			// 处理取消按钮，直接退出本界面
			this.finish();

		} else if (id == R.id.input_site_clear_btn) {
			// 处理清除按钮，清空输入框中的文本
			siteEt.getText().clear();

		} else if (id == R.id.input_site_go_btn) {
			// 处理前往或搜索按钮，根据模式的不同调用不同的处理

			String url = siteEt.getText().toString();
			// 如果是搜索模式，则调用搜索引擎的url加入关键字获取搜索url，然后返回这个url
			if (isSearch) {
				// URLEncoder.encode turns spaces into plus signs and escapes reserved characters,
				// so "a b" yields the search address ending in word=a+b.
				finishAndReturnUrl(false, BaiduSearchHead
						+ URLEncoder.encode(url));
				return;
			}

			// 否则就对输入的网址进行检查，如果不对则提示，如果对调用修正函数修正url
			String fixedUrl = WebCoreHelper.getFixedUrl(url);
			// An empty string from getFixedUrl marks input it cannot turn into an address; the
			// activity then stays open and shows a toast.
			if (fixedUrl.length() == 0) {
				// 如果url不对就提示
				Toast.makeText(this, R.string.Toast_EditBookmark_UrlError,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// 正确则返回url
			finishAndReturnUrl(false, fixedUrl);
		}

	}

	/**
	 * 退出本界面，并以某种模式返回一个url
	 * 
	 * @param isNewWindow
	 *            是否需要新建窗口
	 * @param url
	 *            url，注意会去掉首尾的空白字符
	 */
	public void finishAndReturnUrl(boolean isNewWindow, String url) {

		Intent intent = new Intent();
		// The URL travels as the intent data and the new-window choice as the isNewWindow boolean
		// extra; every caller in this class passes false.
		intent.setData(Uri.parse(url.trim()));
		intent.putExtra("isNewWindow", isNewWindow);

		// 要返回这个结果
		this.setResult(RESULT_OK, intent);
		this.finish();

	}

	/**
	 * 输入框文本改变时触发，主要是更改界面的显示
	 * 
	 * @param s
	 *            输入框文本对象
	 */
	@Override
	public void afterTextChanged(Editable s) {

		// 如果文本对象为空，则直接返回
		if (s == null) {
			return;
		}

		// 获取输入框中的文本
		String inputText = s.toString();

		// 根据输入框是否为空，调整各按钮的显示
		if (s.length() > 0) {
			// Non-empty text shows go and clear and hides cancel; empty text shows cancel, hides
			// go, and makes clear INVISIBLE so it keeps its space.
			findViewById(R.id.input_site_go_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.input_site_cancle_btn).setVisibility(View.GONE);
			findViewById(R.id.input_site_clear_btn).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.input_site_go_btn).setVisibility(View.GONE);
			findViewById(R.id.input_site_cancle_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.input_site_clear_btn)
					.setVisibility(View.INVISIBLE);
		}

		// 查询并显示网址列表建议
		urlSuggestionListView.fillData(s.toString());

		// 如果当前输入框文本比上一次输入时多了，则取出第一条记录的url并按输入调整其http头
		if (lastInputText != null && inputText.length() > lastInputText.length()) {

			// 先移除监听器，以防止处理的时候又自动触发
			siteEt.removeTextChangedListener(this);

			// 取出第一条记录的url
			String url = "";
			// The list was refilled just above, so position 0 is the first current suggestion; on
			// an empty list the adapter returns null and url stays empty.
			UrlSuggestionItem item = (UrlSuggestionItem) urlSuggestionListView
					.getItemAtPosition(0);
			if (item != null) {
				url = item.getUrl();
			}

			// 如果输入的是带http头的，则都加上这个头
			if (inputText.startsWith("http://") && !url.startsWith("http://")) {
				url = "http://" + url;
			}

			// 如果没有带http头，则要把url的http头去掉
			if (!inputText.startsWith("http://") && url.startsWith("http://")) {
				url = url.substring(7, url.length());
			}

			// 恢复监听器
			siteEt.addTextChangedListener(this);

		}

		// 记录最后一次输入的文本
		lastInputText = inputText;

	}

	/**
	 * 最后一次输入文本串，用于比较两次输入的长度
	 */
	private String lastInputText;

	/**
	 * 点击了建议列表的某条记录的时触发
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 由于建议列表的网址是在TextView控件中的，所以直接获取控件中的文本就是完整的url，直接返回
		TextView textview = (TextView) view.findViewById(R.id.SuggestionRow_Url);
		finishAndReturnUrl(false, textview.getText().toString());

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
