/*
 * Loads a page in the manager's browser window and hands the next step to the load listener. The
 * target URL is stored without newlines or surrounding spaces.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import okhttp3.HttpUrl;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.WebCoreHelper;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 进入站点
 */
public class EnterSiteScript extends RunnableScript{

	String url;
	
	public EnterSiteScript(String url) {
		super(null);
		this.url = url;
	}
	
	public EnterSiteScript(JSONObject scriptJson) {
		super(scriptJson);
		url = scriptJson.optString(ZDScript.getResString(R.string.enter_site), null);
		if(TextUtils.isEmpty(url)) return;
		url = url.replace("\n", "").trim();
	}
	

	@Override
	public void onCreateInfoViewLines(
			ZDScriptManager zdScriptManager, ArrayList<ScriptLineInfo> scriptLineInfos) {
		scriptLineInfos.add(new ScriptLineInfo(ZDScript.getResString(R.string.enter_site),
				TextUtils.isEmpty(url) ? ZDScript.getResString(R.string.Commons_AppHome) : url));
	}
	
	@Override
	public boolean onShouldCreateTypeInfo() {
		return false;
	}
	
	@Override
	public PreparedRunnable prepareRun(ZDScriptManager scriptManager) {
		return new PreparedRunnable(scriptManager, this) {
			
			@Override
			public void runscript() {
				EnterSiteScript.this.setState(ZDScript.getResString(R.string.state_executing), scriptManager);
				String website = EnterSiteScript.this.url;
				try {
					if(TextUtils.isEmpty(website)) {
						website = BrowserWindow.getHomeUrl();
					} else if(website.startsWith("http:") || website.startsWith("https://")) {
					} else {
						HttpUrl baseUrl = HttpUrl.parse(scriptManager.getBrowserWindow().getUrl());
						website = baseUrl.resolve(EnterSiteScript.this.url).toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The next script is started through the getRunNextListener passed to loadUrl, not
				// directly here.
				scriptManager.getBrowserWindow().loadUrl(WebCoreHelper.getFixedUrl(website), getRunNextListener());
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
		if(TextUtils.isEmpty(url)) return;
		json.put(ZDScript.getResString(R.string.enter_site), url.replace("\n", "").trim());
	}
	
}
