/*
 * Holds one web form as a target URL, an HTTP method and a list of name/value inputs, built either
 * from a JSON string or directly from its parts. Callers use isPostMethod to choose how to send
 * the inputs, and canBeUse to check that a URL exists; a default-constructed form has none.
 */
package com.js.jscom.model;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormInfo {
	public String url;
	private String method;
	private ArrayList<NameValuePair> inputs;
	private int index;
	private String btnStr;
	public String formId;
	public FormInfo() {
	}
	/**
	 * Missing keys fall back to defaults: index -1, empty button text and url, and method "get".
	 * Any JSONException, even from a later inputs entry, overwrites url with the raw string, so
	 * canBeUse still reports true for any non-null text.
	 */
	public FormInfo(String formJson) {
		try {
			JSONObject json = new JSONObject(formJson);
			index = json.optInt("index", -1);
			btnStr = json.optString("btnStr", "");
			url = json.optString("url", "");
			method = json.optString("method", "get");
			inputs = new ArrayList<NameValuePair>();
			JSONArray in = json.optJSONArray("inputs");
			if (in != null) {
				for (int i = 0; i < in.length(); i++) {
					JSONObject input = in.getJSONObject(i);
					String name = input.optString("name", "");
					String value = input.optString("value", "");
					inputs.add(new BasicNameValuePair(name, value));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			url = formJson;
		}
	}
	public FormInfo(String url, String method, ArrayList<NameValuePair> inputs) {
		this.url = url;
		this.method = method;
		this.inputs = inputs;
	}
	public boolean isPostMethod() {
		return "post".equalsIgnoreCase(method);
	}
	public boolean canBeUse() {
		return url != null;
	}
	public ArrayList<NameValuePair> getAllInputs() {
		return inputs;
	}
	public ArrayList<NameValuePair> getAllVisiableInputs() {
		return inputs;
	}
	public String getBtnStr() {
		return btnStr;
	}
	public int getIndex() {
		return index;
	}
	public String getUrl() {
		return url;
	}
}
