/*
 * Switches the isEnable flag of other scripts in the same manager, picked by 1-based serial
 * numbers read from the script_sn field. prepareRun parses and checks the numbers once. The
 * runnable it returns applies the fix_to mode to each listed script that exists at run time,
 * reports success and starts the next script.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;
import java.util.Collections;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 脚本控制脚本
 */
/**
 * 设置脚本的启用状态
 */
public class ControlEnableScript extends RunnableScript{
	
	//控制脚本（s）
	String scripts_sn = "";
	
	//状态
	int able_state = STATE_FIX_TO_FALSE;
	private static final int STATE_FIX_TO_FALSE = 0;
	private static final int STATE_FIX_TO_TRUE = 1;

	public ControlEnableScript(JSONObject scriptJson) {
		super(scriptJson);
		scripts_sn = scriptJson.optString(ZDScript.getResString(R.string.script_sn), scripts_sn);
		able_state = scriptJson.optInt(ZDScript.getResString(R.string.fix_to), able_state);
	}

	@Override
	public void onCreateInfoViewLines(
			final ZDScriptManager manager, ArrayList<ScriptLineInfo> infos) {
		infos.add(new ScriptLineInfo(ZDScript.getResString(R.string.script_sn), scripts_sn));
		infos.add(new ScriptLineInfo(ZDScript.getResString(R.string.fix_to), Integer.valueOf(able_state)));
	}
	@Override
	public PreparedRunnable prepareRun(ZDScriptManager scriptManager) {
		// Dashes count as separators, not ranges: "2-5 x 3" splits into "2", "5", "x" and "3". The
		// non-numeric "x" is dropped below, leaving 2, 5 and 3.
		String[] sn_strs = scripts_sn.replace("-", " ").split(" ");
		
		final ArrayList<Integer> scriptNumbers = new ArrayList<Integer>();
		for (String s : sn_strs) {
			try {
				scriptNumbers.add(Integer.valueOf(s.trim()));
			} catch (Exception e) {}
		}
		
		// Sorting puts the smallest number first, so the check below fails only when the list is
		// empty or every number is above the manager's size. For [2, 3, 5] with 4 scripts the run
		// goes ahead, and 5 is skipped later.
		Collections.sort(scriptNumbers);
		
		// 序号从1开始
		if(scriptNumbers.size() == 0 || scriptNumbers.get(0) > scriptManager.size()) {
			setState(ZDScript.getResString(R.string.state_controlenable_snerror), scriptManager);
			return null;
		}
		
		return new PreparedRunnable(scriptManager, this) {
			
			@Override
			public void runscript() {
				// The size is read again at run time and each number becomes index sn - 1, so
				// numbers of zero, below zero or above this size are skipped.
				final int size = scriptManager.size();
				for (Integer sn : scriptNumbers) {
					int index = sn.intValue() - 1;
					if(index < size && index >= 0) {
						RunnableScript thisScript = scriptManager.get(index);
						if(able_state == STATE_FIX_TO_FALSE) {
							thisScript.isEnable = false;
						} else if(able_state == STATE_FIX_TO_TRUE) {
							thisScript.isEnable = true;
						} else {
							// Any fix_to value other than 0 or 1 flips the current flag.
							thisScript.isEnable = !thisScript.isEnable;
						}
					}
				}
				ControlEnableScript.this.setState(ZDScript.getResString(R.string.state_success), scriptManager);
				scriptManager.runNextScript();
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
		json.put(ZDScript.getResString(R.string.script_sn), scripts_sn);
		json.put(ZDScript.getResString(R.string.fix_to), able_state);
	}
	
}
