/*
 * Provides two static hooks, initADInfo and checkGG, whose bodies are empty.
 */
package com.js.jscom.utils;

import android.content.Context;

public class AdManager {

	public static void initADInfo(Context mContext) {
	}


	public static void checkGG() {
	}
}
