/*
 * Reads a number from the current browser page, located by the text around it and which occurrence
 * to take, and compares it with a configured value. The constructor turns a JSON definition into
 * the bounds, a comparison index, compareValue and two branch scripts built by ZDScriptFactory.
 * prepareRun does the comparison and hands the chosen branch to a LogicPreRunnable. The other
 * overrides pass the branches on for state propagation and the inner-script map, and write the
 * settings back as info lines and JSON in the form the constructor reads.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class LogicCompareNumScript extends BasicInnerAbleScript {
	/**
	 * Which occurrence of the number to read; it defaults to 1 and is left out of the JSON at that
	 * value, while 0 is shown as random in the info lines.
	 */
	int appearNum;
	String textAfter = null;
	String textBefore = null;
	long compareValue = 0;
	int compareTypeValuesIndex = 0;
	RunnableScript logicTrueParam = null;
	RunnableScript logicFalseParam = null;

	public String getCompareTypeValuesIndexStr() {
		String[] compareTypes = App.getContext().getResources().getStringArray(R.array.compare_num_type_values);
		// Maps the stored index back to its entry in compare_num_type_values, which the info lines
		// and serialization put in front of compareValue.
		return compareTypes[compareTypeValuesIndex];
	}

	/**
	 * Returns the position of compareTypeStr in compare_num_type_values; a token that matches
	 * nothing falls back to index 0, so it is handled like the first comparison type.
	 */
	public int getCompareTypeValuesIndex(String compareTypeStr) {
		String[] compareTypes = App.getContext().getResources().getStringArray(R.array.compare_num_type_values);
		for (int i = 0; i < compareTypes.length; i++) {
			if (compareTypeStr.equals(compareTypes[i])) {
				return i;
			}
		}
		return 0;
	}

	public LogicCompareNumScript(JSONObject json) {
		super(json);
		appearNum = 1;
		appearNum = json.optInt(getResString(R.string.appear_num), appearNum);
		textAfter = json.optString(getResString(R.string.text_behind), null);
		// Empty strings become null so the info lines, serialization and getLevel treat them as
		// unset.
		this.textAfter = TextUtils.isEmpty(this.textAfter) ? null : this.textAfter;
		textBefore = json.optString(getResString(R.string.text_before), null);
		this.textBefore = TextUtils.isEmpty(this.textBefore) ? null : this.textBefore;

		String compareContent = json.optString(getResString(R.string.compare_num_judge), null);
		// The first two characters of the judge string pick the comparison type and the rest is
		// the number, so a token T followed by 15 gives T's index and compareValue 15; an
		// unparseable remainder leaves compareValue at 0.
		compareTypeValuesIndex = getCompareTypeValuesIndex(compareContent.substring(0, 2));
		try {
			compareValue = Long.valueOf(compareContent.substring(2));
		} catch (Exception e) {
		}

		// Each branch is built by ZDScriptFactory from the definition string stored under its own
		// key and is run later through LogicPreRunnable.
		logicTrueParam = (RunnableScript) ZDScriptFactory.createScript(json.optString(getResString(R.string.logic_true_then_run), null));
		logicFalseParam = (RunnableScript) ZDScriptFactory.createScript(json.optString(getResString(R.string.logic_false_then_run), null));
	}

	@Override
	public void setAllState(String state, final ZDScriptManager scriptManager) {
		// Passes the state on to whichever branches exist so nested scripts follow the parent.
		super.setAllState(state, scriptManager);
		if (logicFalseParam != null) logicFalseParam.setAllState(state, scriptManager);
		if (logicTrueParam != null) logicTrueParam.setAllState(state, scriptManager);
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {

		// The lookup gives null when no number is found; that case takes the false branch without
		// setting the no-fit state.
		final Long numAfterText = scriptManager.getBrowserWindow().getNowPage().getNumAfterText(textAfter, textBefore, appearNum);
		// 大小比较
		boolean endRunSuccess = false;
		if (numAfterText == null) {
			endRunSuccess = false;
		} else if (compareTypeValuesIndex == 0) {
			if (numAfterText < compareValue) {
				endRunSuccess = true;
			} else {
				setState(getResString(R.string.state_cant_fit_equation), scriptManager);
				endRunSuccess = false;
			}
		} else if (compareTypeValuesIndex == 1) {
			if (numAfterText == compareValue) {
				endRunSuccess = true;
			} else {
				setState(getResString(R.string.state_cant_fit_equation), scriptManager);
				endRunSuccess = false;
			}
		} else if (compareTypeValuesIndex == 2) {
			if (numAfterText > compareValue) {
				endRunSuccess = true;
			} else {
				setState(getResString(R.string.state_cant_fit_equation), scriptManager);
				endRunSuccess = false;
			}
		} else {
			endRunSuccess = true;
		}
		// 提前返回
		if (endRunSuccess && logicTrueParam == null) {
			// When the branch for the actual outcome is missing, a specific state is set and no
			// runnable is returned.
			setState(getResString(R.string.state_logiccomparenum_trueisempty), scriptManager);
			return null;
		}
		if (!endRunSuccess && logicFalseParam == null) {
			setState(getResString(R.string.state_logiccomparenum_falseisempty), scriptManager);
			return null;
		}
		
		// After LogicPreRunnable starts the chosen branch, the state is replaced by success plus
		// the number read, e.g. success_12.
		return new LogicPreRunnable(scriptManager, this, endRunSuccess ? this.logicTrueParam : this.logicFalseParam) {
			@Override
			public void runscript() {
				super.runscript();
				if (numAfterText == null) {
					LogicCompareNumScript.this.setState(ZDScript.getResString(R.string.state_success), scriptManager);
				} else {
					LogicCompareNumScript.this.setState(ZDScript.getResString(R.string.state_success) + "_" + String.valueOf(numAfterText), scriptManager);
				}
			}

		};
	}

	@Override
	public void onAddInneredScripts(ZDScriptManager scriptManager, Map<String , RunnableScript> scripts) {
		// Branches are registered under the same keys the constructor read them from.
		if (logicTrueParam != null) scripts.put(getResString(R.string.logic_true_then_run),logicTrueParam);
		if (logicFalseParam != null) scripts.put(getResString(R.string.logic_false_then_run),logicFalseParam);
	}

	@Override
	public void onCreateInfoLinesWithOutInnered(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lineInfos) {
		if (textAfter != null)
			lineInfos.add(new ScriptLineInfo(getResString(R.string.text_behind), textAfter));
		if (textBefore != null)
			lineInfos.add(new ScriptLineInfo(getResString(R.string.text_before), textBefore));
		if (appearNum != 1) {
			String key = getResString(R.string.appear_num);
			String value = appearNum == 0 ? getResString(R.string.Script_Random) : appearNum + "";
			lineInfos.add(new ScriptLineInfo(key, value));
		}
		if (true) {
			String key = getResString(R.string.compare_num_judge);
			// Shown as the comparison token followed by the number, the same form that is
			// serialized.
			String value = getCompareTypeValuesIndexStr() + compareValue;
			lineInfos.add(new ScriptLineInfo(key, value));
		}
	}

	@Override
	public void toStringContentWithOutInnered(JSONObjectFixed jsonObject) {
		if (appearNum != 1) jsonObject.put(getResString(R.string.appear_num), appearNum);
		if (textAfter != null && !textAfter.equals("")) {
			jsonObject.put(getResString(R.string.text_behind), textAfter);
		}
		if (textBefore != null && !textBefore.equals("")) {
			jsonObject.put(getResString(R.string.text_before), textBefore);
		}
		// Written as token plus number, the string the constructor splits after two characters.
		jsonObject.put(getResString(R.string.compare_num_judge), getCompareTypeValuesIndexStr() + compareValue);
	}

	@Override
	public int getLevel() {
		// Level is 0 only for the first occurrence with no text before; textAfter plays no part.
		return (appearNum == 1&&textBefore==null) ? 0 : 1;
	}

}
