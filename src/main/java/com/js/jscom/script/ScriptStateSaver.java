/*
 * Saves a snapshot of a BrowserWindow's running scripts into the default SharedPreferences as one
 * JSON string, and reads it back as a ScriptRestoreInfo. saveScriptState writes the window URL,
 * the 1-based running index, the pause flag, the repeat counters, and one type-and-state entry per
 * script. When nothing is running it clears the stored entry instead. loadScriptState reads the
 * same keys with defaults, and hasSavedState only checks that the entry exists. Failures are
 * printed and swallowed, giving null or false.
 */
package com.js.jscom.script;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.js.jscom.window.BrowserWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 脚本运行状态持久化工具类
 * 使用SharedPreferences保存脚本运行状态
 */
public class ScriptStateSaver {
	private static final String TAG = "ScriptStateSaver";
	/**
	 * The single preference key that holds the whole JSON snapshot.
	 */
	private static final String PREF_SCRIPT_STATE = "script_running_state";
	private static final String KEY_CURRENT_INDEX = "current_index";
	private static final String KEY_SCRIPT_LIST = "script_list";
	private static final String KEY_SCRIPT_COUNT = "script_count";
	private static final String KEY_WINDOW_URL = "window_url";
	private static final String KEY_IS_PAUSED = "is_paused";
	private static final String KEY_REPEAT_COUNT = "repeat_count";
	private static final String KEY_NOW_REPEAT_COUNT = "now_repeat_count";
	private static final String KEY_SCRIPT_NAME = "name";
	private static final String KEY_SCRIPT_STATE = "state";
	private static final String KEY_SCRIPT_CONTENT = "content";

	/**
	 * 保存脚本运行状态
	 * @param context 上下文
	 * @param window 浏览器窗口
	 */
	public static void saveScriptState(Context context, BrowserWindow window) {
		// A null window neither saves nor clears anything.
		if (window == null) return;

		try {
			ZDScriptManager scriptManager = window.getScriptManager();
			// When nothing is running, the old snapshot is removed so it cannot be restored later.
			if (scriptManager == null || !scriptManager.isRunningScript()) {
				// 没有运行中的脚本，清除保存的状态
				clearScriptState(context);
				return;
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			JSONObject stateJson = new JSONObject();

			// 保存窗口URL
			stateJson.put(KEY_WINDOW_URL, window.getUrl());

			// 保存当前脚本索引
			stateJson.put(KEY_CURRENT_INDEX, scriptManager.getRunningScriptIndexBase1());
			stateJson.put(KEY_IS_PAUSED, scriptManager.isPause());

			// 保存重复次数信息
			if (scriptManager.getBaseParam() != null) {
				stateJson.put(KEY_REPEAT_COUNT, scriptManager.getBaseParam().repeatCount);
				stateJson.put(KEY_NOW_REPEAT_COUNT, scriptManager.getBaseParam().nowRepeatCount);
			}

			// 保存脚本列表
			JSONArray scriptsArray = new JSONArray();
			int index = 0;
			for (RunnableScript script : scriptManager) {
				JSONObject scriptJson = new JSONObject();
				// The name is the type plus a 0-based position, for example "<type>_1" for the
				// second script, while the saved current index is 1-based.
				scriptJson.put(KEY_SCRIPT_NAME, script.getType() + "_" + index);
				// A null state leaves the key out, which loadScriptState reads back as an empty
				// string.
				scriptJson.put(KEY_SCRIPT_STATE, script.state); // 保存运行状态
				scriptsArray.put(scriptJson);
				index++;
			}
			stateJson.put(KEY_SCRIPT_LIST, scriptsArray);
			stateJson.put(KEY_SCRIPT_COUNT, scriptsArray.length());

			// 保存到SharedPreferences
			prefs.edit().putString(PREF_SCRIPT_STATE, stateJson.toString()).apply();

			Log.d(TAG, "Script state saved: index=" + scriptManager.getRunningScriptIndexBase1());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除保存的脚本状态
	 * @param context 上下文
	 */
	public static void clearScriptState(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().remove(PREF_SCRIPT_STATE).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载保存的脚本状态
	 * @param context 上下文
	 * @return 脚本状态信息，如果没有保存的状态则返回null
	 */
	public static ScriptRestoreInfo loadScriptState(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String stateString = prefs.getString(PREF_SCRIPT_STATE, null);

			// No stored snapshot means there is nothing to restore.
			if (stateString == null) return null;

			JSONObject stateJson = new JSONObject(stateString);
			ScriptRestoreInfo info = new ScriptRestoreInfo();
			info.windowUrl = stateJson.optString(KEY_WINDOW_URL, "");
			info.currentIndex = stateJson.optInt(KEY_CURRENT_INDEX, 0);
			info.isPaused = stateJson.optBoolean(KEY_IS_PAUSED, false);
			// Both repeat values default to 1 when missing, as happens when the manager had no
			// base param.
			info.repeatCount = stateJson.optInt(KEY_REPEAT_COUNT, 1);
			info.nowRepeatCount = stateJson.optInt(KEY_NOW_REPEAT_COUNT, 1);

			// 加载脚本列表
			JSONArray scriptsArray = stateJson.getJSONArray(KEY_SCRIPT_LIST);
			info.scriptStates = new ArrayList<>();

			for (int i = 0; i < scriptsArray.length(); i++) {
				JSONObject scriptJson = scriptsArray.getJSONObject(i);
				ScriptStateEntry entry = new ScriptStateEntry();
				entry.name = scriptJson.optString(KEY_SCRIPT_NAME, "");
				entry.state = scriptJson.optString(KEY_SCRIPT_STATE, "");
				info.scriptStates.add(entry);
			}

			Log.d(TAG, "Script state loaded: index=" + info.currentIndex + ", count=" + info.scriptStates.size());
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 检查是否有保存的脚本状态
	 * @param context 上下文
	 * @return true表示有保存的状态
	 */
	public static boolean hasSavedState(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.contains(PREF_SCRIPT_STATE);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 脚本恢复信息
	 */
	public static class ScriptRestoreInfo {
		public String windowUrl;
		/**
		 * 1-based, as saved from getRunningScriptIndexBase1.
		 */
		public int currentIndex;
		public boolean isPaused;
		public int repeatCount;
		public int nowRepeatCount;
		public List<ScriptStateEntry> scriptStates;
	}

	/**
	 * 脚本状态条目
	 */
	public static class ScriptStateEntry {
		public String name;
		public String state;
	}
}
