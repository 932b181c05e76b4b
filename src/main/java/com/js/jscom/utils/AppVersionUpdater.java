/*
 * Version-update hooks: checkUpdate and saveAppVersionInfosToCache do nothing, and
 * getCachedAppVersionInfos always returns a new empty map.
 */
package com.js.jscom.utils;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AppVersionUpdater {
	private static final String SP_NAME = "app_new_version_name_code_info";

	public static void checkUpdate(final Activity mainActivity,
								   final boolean isShowTip) {
	}

	public static void saveAppVersionInfosToCache(Object objInfos) {
	}

	public static Map<String, Integer> getCachedAppVersionInfos() {
		return new HashMap<>();
	}
}
