/*
 * Launches an activity that closes itself as soon as it is created; the title, item and query
 * arguments are not put into the intent.
 */
package com.js.jscom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.js.jscom.frontia.FrontiaQuery;

public class CommonListActivity extends Activity{
	
	
	public static void startMe(Context context, String listTitle, int selectItemResId, FrontiaQuery frontiaQuery){
		
		Intent intent = new Intent(context, CommonListActivity.class);
		context.startActivity(intent);
	}

	
	//生命周期有关
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		finish();
	}
	
	
}
