/*
 * Shows a layout picked at launch and passes the created activity to a caller's callback. startMe
 * puts the layout id and listener in static fields before starting the activity, onCreate reads
 * them, and onDestroy clears them, so launches must go through startMe. The click handlers take a
 * View, the form used for layout onClick bindings: they copy page-info text to the clipboard or
 * apply edited source to the current browser page.
 */
package com.js.jscom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.BrowserWindow;

public class CommonActivity extends ParentActivity{
	
	
	/**
	 * Zero means no layout was chosen, which makes onCreate close the activity.
	 */
	protected static int layoutId;
	protected static CommonActivityListener commonActivityListener;
	
	
	//生命周期有关
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//初始化
		if(layoutId == 0){
			finish();
			return;
		}
		// The content view is set before the callback so the listener can look up views in this
		// layout.
		setContentView(layoutId);
		
		//回调
		if(commonActivityListener!=null){
			// The listener may be null, in which case only the layout is shown.
			commonActivityListener.onCreateFinish(CommonActivity.this);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because both fields are reset, a recreated instance with no new startMe call finds
		// layoutId at 0 and finishes.
		layoutId = 0;
		commonActivityListener = null;
	}
	//静态启动
	public static void startMe(Context context, int _layoutId, CommonActivityListener listener){
		// The fields must be set before startActivity, since onCreate reads them later.
		layoutId = _layoutId;
		commonActivityListener = listener;
		Intent intent = new Intent(context, CommonActivity.class);
		context.startActivity(intent);
	}
	//界面点击事件
	public void click_finish(View v){
		finish();
	}
	public void click_userinfo(View v){
		Toast.makeText(CommonActivity.this, "功能已关闭", Toast.LENGTH_SHORT).show();
	}
	public void click_pageinfo(View v){
		// One handler serves four buttons and branches on the id of the clicked view.
		int vid = v.getId();
		if(vid == R.id.PageInfo_CopyAddressBtn){
			String address = ((TextView)findViewById(R.id.PageInfo_Address)).getText().toString();
			MyUtils.copyTextToClipboard(CommonActivity.this, address, null);
		}
		else if(vid == R.id.PageInfo_CopyNameBtn){
			String name = ((TextView)findViewById(R.id.PageInfo_Name)).getText().toString();
			MyUtils.copyTextToClipboard(CommonActivity.this, name, null);
		}
		else if(vid == R.id.PageInfo_CopySourceBtn){
			String source = ((EditText)findViewById(R.id.PageInfo_Source)).getText().toString();
			MyUtils.copyTextToClipboard(CommonActivity.this, source, null);
		}
		else if(vid == R.id.PageInfo_ApplySourceBtn){
			// Asks for confirmation first; the source text is read only when OK is pressed.
			new BasicDialogBuilder(CommonActivity.this).setTitle(R.string.Commons_Prompt).setMessage(R.string.PageInfo_AskApply).setNegativeButton(null).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String source = ((EditText)findViewById(R.id.PageInfo_Source)).getText().toString();
					BrowserWindow nowWindow = MainActivity.getInstance().getShowingWindow();
					// The edited text replaces the HTML of the showing window's current page, then
					// that window is refreshed by force.
					nowWindow.getNowPage().setHtml(source);
					MainActivity.getInstance().refreshNowPageForce(nowWindow);
					Toast.makeText(CommonActivity.this, R.string.Commons_DoSuccess, Toast.LENGTH_SHORT).show();
				}
			}).create().show();
		}
	}
	
	//回调接口
	public static interface CommonActivityListener{
		public void onCreateFinish(CommonActivity nowActivity);
	}
	
}
