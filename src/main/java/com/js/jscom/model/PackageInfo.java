/*
 * Wraps a JSON object of package metadata and reads or writes single keys with fallbacks. The
 * constructors always leave a JSON object, an empty one when parsing fails, and every opt accessor
 * returns its default when the key is absent. Flags are stored as the strings "1" and "0", except
 * the save-pack mode, which is stored as a boolean.
 */
package com.js.jscom.model;

import org.json.JSONObject;

public class PackageInfo {
	private JSONObject json;
	public String description;
	public String zdpkName;
	public String zdpkCode;
	public PackageInfo() {
		json = new JSONObject();
	}
	public PackageInfo(String packageJson) {
		try {
			json = new JSONObject(packageJson);
		} catch (Exception e) {
			json = new JSONObject();
		}
	}
	public String getString(String key) {
		return optString(key, null);
	}
	public String getAuthor() {
		return optString("author", null);
	}
	/**
	 * An absent key yields defaultValue, so getString and getAuthor return null for it.
	 */
	public String optString(String key, String defaultValue) {
		if (json != null && json.has(key)) {
			try {
				return json.optString(key, defaultValue);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
	
	public long optLong(String key, long defaultValue) {
		if (json != null && json.has(key)) {
			try {
				return json.optLong(key, defaultValue);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public boolean isScriptEncrypt() {
		// With no encrypt key the default "0" makes this false; canshare defaults to "1", so
		// sharing is allowed unless the key says otherwise.
		return optString("encrypt", "0").equals("1");
	}
	public boolean isCanShare() {
		return optString("canshare", "1").equals("1");
	}
	public String getLimitUsers() {
		return optString("limitusers", null);
	}
	public long getLimitDate() {
		// Returns -1 when no limit date is stored.
		return optLong("limitdate", -1);
	}

	@Override
	public String toString() {
		if (json != null) {
			return json.toString();
		}
		return "";
	}
	/**
	 * Returns this so several puts can be chained; a failing put is only logged.
	 */
	public PackageInfo put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	public void setScriptEncrypt(boolean encrypt) {
		try {
			json.put("encrypt", encrypt?"1":"0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setLimitUsers(String usersMD5) {
		try {
			json.put("limitusers", usersMD5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setLimitDate(long date) {
		try {
			json.put("limitdate", date);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setSavePackMode(boolean save) {
		try {
			json.put("savepackmode", save);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean optBoolean(String key, boolean defaultValue) {
		if (json != null && json.has(key)) {
			try {
				return json.optBoolean(key, defaultValue);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
	public String genKey() {
		return "";
	}
}
