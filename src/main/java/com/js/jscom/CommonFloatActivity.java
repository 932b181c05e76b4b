/*
 * Starts this subclass with the same inherited static layout id and listener, so the most recent
 * startMe call from either class wins.
 */
package com.js.jscom;

import android.content.Context;
import android.content.Intent;

public class CommonFloatActivity extends CommonActivity{
	
	//静态启动
	public static void startMe(Context context, int _layoutId, CommonActivityListener listener){
		layoutId = _layoutId;
		commonActivityListener = listener;
		Intent intent = new Intent(context, CommonFloatActivity.class);
		context.startActivity(intent);
	}
	
}
