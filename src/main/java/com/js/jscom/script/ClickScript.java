/*
 * Clicks a link chosen by its text. prepareRun first requires the optional trigger text to be on
 * the current page, then looks up the matching link's URL. The returned runnable loads that URL
 * and moves on through the run-next listener. Settings come from JSON or from the code
 * constructors. toStringContent writes only non-default values, and the JSON constructor restores
 * the same defaults.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.window.WebPage;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 点击链接: the n-th link whose text holds (or equals) the given text, searched between
 * text_behind and text_before, once an optional text appears on the page.
 */
public class ClickScript extends RunnableScript {

	String textAppear;
	/**
	 * Defaults to "" rather than null, and the JSON constructor also falls back to "", so this
	 * value is always shown and always written.
	 */
	String textClicked = "";
	/** 1-based; 0 picks at random, negative counts from the end. */
	int appearNum = 1;
	String textAfter;
	String textBefore;
	boolean clickOnlyTextEqual = false;

	public ClickScript(String textAppear, String textClicked) {
		this(textAppear, textClicked, false);
	}

	public ClickScript(String textAppear, String textClicked, boolean clickOnlyTextEqual) {
		super(null);
		this.textAppear = textAppear;
		this.textClicked = textClicked;
		this.clickOnlyTextEqual = clickOnlyTextEqual;
	}

	public ClickScript(JSONObject json) {
		super(json);
		textAppear = json.optString(getResString(R.string.text_appear), null);
		textClicked = json.optString(getResString(R.string.text_clicked), "");
		appearNum = json.optInt(getResString(R.string.appear_num), 1);
		textAfter = json.optString(getResString(R.string.text_behind), null);
		textBefore = json.optString(getResString(R.string.text_before), null);
		// The flag is on only when the stored value is exactly the localized Yes text. A missing
		// key or any other text leaves it false.
		clickOnlyTextEqual = getResString(R.string.Commons_Yes).equals(json.optString(getResString(R.string.click_only_text_equal)));
	}

	public void setAppearNum(int n) {
		appearNum = n;
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines) {
		if (!TextUtils.isEmpty(textAppear))
			lines.add(new ScriptLineInfo(getResString(R.string.text_appear), textAppear));
		lines.add(new ScriptLineInfo(getResString(R.string.text_clicked), textClicked));
		// The default first appearance is not listed. 0 shows as the random label, and any other
		// value shows as its digits.
		if (appearNum != 1)
			lines.add(new ScriptLineInfo(getResString(R.string.appear_num), appearNum == 0 ? getResString(R.string.Script_Random) : appearNum + ""));
		if (!TextUtils.isEmpty(textAfter))
			lines.add(new ScriptLineInfo(getResString(R.string.text_behind), textAfter));
		if (!TextUtils.isEmpty(textBefore))
			lines.add(new ScriptLineInfo(getResString(R.string.text_before), textBefore));
		if (clickOnlyTextEqual)
			lines.add(new ScriptLineInfo(getResString(R.string.click_only_text_equal), getResString(R.string.Commons_Yes)));
	}

	@Override
	public int getLevel() {
		// For example, appearNum -1 with no bounds and no exact-match flag still gives level 1.
		return (appearNum == 1 && TextUtils.isEmpty(textAfter) && TextUtils.isEmpty(textBefore) && !clickOnlyTextEqual) ? 0 : 1;
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		WebPage page = scriptManager.getBrowserWindow().getNowPage();
		// The trigger text is checked before the link search, so a page without it reports
		// no-text-appear even if the link exists. An empty trigger skips the check.
		if (!TextUtils.isEmpty(textAppear) && !page.contains(textAppear)) {
			setState(getResString(R.string.state_no_text_appear), scriptManager);
			return null;
		}
		final String link = page.getLinkByText(textClicked, textAfter, textBefore, appearNum, clickOnlyTextEqual);
		if (TextUtils.isEmpty(link)) {
			setState(getResString(R.string.state_not_find_aim), scriptManager);//找不到目标
			return null;
		}
		return new PreparedRunnable(scriptManager, this) {
			@Override
			public void runscript() {
				ClickScript.this.setState(getResString(R.string.state_executing), scriptManager);
				scriptManager.getBrowserWindow().loadUrl(link, getRunNextListener());
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
		if (!TextUtils.isEmpty(textAppear)) json.put(getResString(R.string.text_appear), textAppear);
		json.put(getResString(R.string.text_clicked), textClicked);
		// A missing appear_num reads back as 1 and a missing flag as false in the JSON
		// constructor, so leaving the defaults out keeps the round trip exact.
		if (appearNum != 1) json.put(getResString(R.string.appear_num), appearNum);
		if (!TextUtils.isEmpty(textAfter)) json.put(getResString(R.string.text_behind), textAfter);
		if (!TextUtils.isEmpty(textBefore)) json.put(getResString(R.string.text_before), textBefore);
		if (clickOnlyTextEqual)
			json.put(getResString(R.string.click_only_text_equal), getResString(R.string.Commons_Yes));
	}
}
