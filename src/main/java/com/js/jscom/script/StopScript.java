/*
 * Script step whose runnable stops the manager and, when the finish-notice flag is set, shows a
 * notice with the stop message. The flag is stored in JSON only as the localized Yes string and is
 * also shown as a row.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.utils.MyUtils;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class StopScript extends RunnableScript {
	boolean isFinishNotice = false;
	
	public StopScript(JSONObject json) {
		super(json);
		// Any stored value other than the localized Yes, including a missing key, leaves the
		// notice off.
		isFinishNotice = getResString(R.string.Commons_Yes).equals(json.optString(getResString(R.string.finish_notice)));
	}
	
	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines) {
		if(isFinishNotice){
			lines.add(new ScriptLineInfo(getResString(R.string.finish_notice),
					getResString(R.string.Commons_Yes)));
		}
	}
	
	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		return new PreparedRunnable(scriptManager, this){
			@Override
			public void runscript() {
				// The manager is stopped first; the notice, if enabled, follows.
				scriptManager.stopRunning();
				if(StopScript.this.isFinishNotice){
					String msgStr = getResString(R.string.Script_AlreadyStop);
					MyUtils.notice(scriptManager.getBrowserWindow(), msgStr, msgStr);
				}
			}
		};
	}
	
	@Override
	public void toStringContent(JSONObjectFixed object) {
		// Nothing is written when the notice is off, matching the constructor's default.
		if(isFinishNotice){
			object.put(getResString(R.string.finish_notice), getResString(R.string.Commons_Yes));
		}
	}
	
}
