/*
 * Script step that shows a fixed info text as an alert row and finishes at once. prepareRun marks
 * it successful and returns null instead of a runnable, and the text is saved under the info key.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class ShowInfoScript extends RunnableScript {
	private String info = "";

	public ShowInfoScript(String info) {
		// The cast selects the JSON constructor with null, so the base keeps its defaults.
		super((JSONObject) null);
		this.info = info;
	}

	public ShowInfoScript(JSONObject json) {
		super(json);
		this.info = "";
		// -1 hides the delay row built by RunnableScript.
		this.timeValue = -1;

		this.info = json.optString(getResString(R.string.type_script_info), "");
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines) {
		lines.add(new ScriptLineInfo(null, getResString(R.string.type_script_info)+ ": "+info)
				.setValueDrawablLeftResId(R.drawable.script_state_alert)
		);
	}

	@Override
	public PreparedRunnable prepareRun(ZDScriptManager sm) {
		setState(getResString(R.string.state_success), sm);
		return null;
	}

	@Override
	public void toStringContent(JSONObjectFixed object) {
		object.put(getResString(R.string.type_script_info), info);
	}

	public String getInfo() {
		return info;
	}

	/**
	 * Hides the type row, leaving the info text as the step's main row.
	 */
	public boolean onShouldCreateTypeInfo() {
		return false;
	}
}
