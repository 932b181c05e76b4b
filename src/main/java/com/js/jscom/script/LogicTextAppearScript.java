/*
 * Checks whether a text appears on the current browser page, optionally between a text after and a
 * text before, and runs the appear or not-appear nested script through a LogicPreRunnable.
 * Construction, state propagation, inner-script registration and serialization follow the same
 * shape as the other logic scripts, keyed by the text_appear strings.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class LogicTextAppearScript extends BasicInnerAbleScript {
	String textAppear = "";
	String textAfter = null;
	String textBefore = null;
	RunnableScript logicTrueParam = null;
	RunnableScript logicFalseParam = null;

	@Override
	public void setAllState(String state, final ZDScriptManager scriptManager) {
		super.setAllState(state, scriptManager);
		if (logicFalseParam != null) logicFalseParam.setAllState(state, scriptManager);
		if (logicTrueParam != null) logicTrueParam.setAllState(state, scriptManager);
	}

	public LogicTextAppearScript(JSONObject json) {
		super(json);
		textAppear = json.optString(getResString(R.string.text_appear), "");
		textAfter = json.optString(getResString(R.string.text_behind), null);
		// Unlike in the number comparison, empty bounds stay empty strings rather than becoming
		// null.
		textBefore = json.optString(getResString(R.string.text_before), null);
		logicTrueParam = (RunnableScript) ZDScriptFactory.createScript(json.optString(getResString(R.string.text_appear_then_run), null));
		logicFalseParam = (RunnableScript) ZDScriptFactory.createScript(json.optString(getResString(R.string.text_un_appear_then_run), null));
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		boolean contains = false;
		if (textAppear != null) {
			contains = scriptManager.getBrowserWindow().getNowPage().contains(textAppear, textAfter, textBefore);
		}

		// 提前返回
		if (contains && logicTrueParam == null) {
			setState(getResString(R.string.state_logictextappear_trueisempty), scriptManager);
			return null;
		}
		if (!contains && logicFalseParam == null) {
			setState(getResString(R.string.state_logictextappear_falseisempty), scriptManager);
			return null;
		}

		// LogicPreRunnable marks this script successful and then starts the branch for the
		// outcome; a missing branch was already turned into a dedicated state above.
		return new LogicPreRunnable(scriptManager, this, contains ? logicTrueParam : logicFalseParam);
	}

	@Override
	public void onAddInneredScripts(ZDScriptManager scriptManager, Map<String, RunnableScript> scripts) {
		if (logicTrueParam != null) scripts.put(getResString(R.string.text_appear_then_run), logicTrueParam);
		if (logicFalseParam != null) scripts.put(getResString(R.string.text_un_appear_then_run), logicFalseParam);
	}

	@Override
	public void onCreateInfoLinesWithOutInnered(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lineInfos) {
		if (!TextUtils.isEmpty(textAfter)) lineInfos.add(new ScriptLineInfo(getResString(R.string.text_behind), textAfter));
		if (!TextUtils.isEmpty(textBefore)) lineInfos.add(new ScriptLineInfo(getResString(R.string.text_before), textBefore));
		// Empty bounds are hidden here, but the text to find is listed whenever it is non-null,
		// even if empty.
		if (textAppear != null) lineInfos.add(new ScriptLineInfo(getResString(R.string.text_appear), textAppear));
	}

	@Override
	public void toStringContentWithOutInnered(JSONObjectFixed jsonObject) {
		// The text to find is written even when empty, the bounds only when non-empty.
		jsonObject.put(getResString(R.string.text_appear), textAppear);
		if (textAfter != null && !textAfter.equals(""))
			jsonObject.put(getResString(R.string.text_behind), textAfter);
		if (textBefore != null && !textBefore.equals(""))
			jsonObject.put(getResString(R.string.text_before), textBefore);
	}

	@Override
	public int getLevel() {
		// Level 0 needs both bounds absent from the JSON; an empty string present under either key
		// still gives 1.
		return (textAfter == null&&textBefore==null) ? 0 : 1;
	}

}
