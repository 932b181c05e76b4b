/*
 * Finds an image link on the current page when the step is prepared, and loads it when the step
 * runs. If no link is found, the step reports a failure state and returns no runnable. The
 * optional texts limit the search to the part of the page between them.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 点击图片: the n-th image link, searched between text_behind and text_before.
 */
public class ClickImageScript extends RunnableScript {

	/** 1-based; 0 picks at random, negative counts from the end. */
	int appearNum = 1;
	String textAfter;
	String textBefore;

	/**
	 * Built in code without JSON, so both bounding texts stay null and the whole page is searched.
	 */
	public ClickImageScript(int appearNum) {
		super(null);
		this.appearNum = appearNum;
	}

	public ClickImageScript(JSONObject json) {
		super(json);
		appearNum = json.optInt(getResString(R.string.appear_num), 1);
		textAfter = json.optString(getResString(R.string.text_behind), null);
		textBefore = json.optString(getResString(R.string.text_before), null);
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines) {
		lines.add(new ScriptLineInfo(getResString(R.string.appear_num), appearNum == 0 ? getResString(R.string.Script_Random) : appearNum + ""));
		if (!TextUtils.isEmpty(textAfter))
			lines.add(new ScriptLineInfo(getResString(R.string.text_behind), textAfter));
		if (!TextUtils.isEmpty(textBefore))
			lines.add(new ScriptLineInfo(getResString(R.string.text_before), textBefore));
	}

	@Override
	public int getLevel() {
		// Level 1 as soon as either bounding text is set.
		return (TextUtils.isEmpty(textAfter) && TextUtils.isEmpty(textBefore)) ? 0 : 1;
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		// The link is fixed at prepare time, so runscript loads the URL found here even if the
		// page changes before it runs.
		final String link = scriptManager.getBrowserWindow().getNowPage().getImageLink(textAfter, textBefore, appearNum);
		if (TextUtils.isEmpty(link)) {
			setState(getResString(R.string.state_not_find_img), scriptManager);
			return null;
		}
		return new PreparedRunnable(scriptManager, this) {
			@Override
			public void runscript() {
				ClickImageScript.this.setState(getResString(R.string.state_executing), scriptManager);
				scriptManager.getBrowserWindow().loadUrl(link, getRunNextListener());
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
		// The appearance number is always written, even at its default of 1, whereas ClickScript
		// leaves the default out.
		json.put(getResString(R.string.appear_num), appearNum);
		if (!TextUtils.isEmpty(textAfter)) json.put(getResString(R.string.text_behind), textAfter);
		if (!TextUtils.isEmpty(textBefore)) json.put(getResString(R.string.text_before), textBefore);
	}
}
