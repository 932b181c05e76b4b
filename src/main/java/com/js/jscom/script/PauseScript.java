/*
 * Defines a command that pauses the running script manager, and shows an already-paused notice
 * when its finish-notice flag is set. The flag is read from and written to JSON under the same
 * key.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.utils.MyUtils;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 暂停指令
 */
public class PauseScript extends RunnableScript{
	boolean isFinishNotice;
	public PauseScript(JSONObject obj) {
		super(obj);
		// optString without a default returns an empty string for a missing key, so the flag is
		// false unless the value equals the Yes string.
		isFinishNotice = getResString(R.string.Commons_Yes).equals(obj.optString(getResString(R.string.finish_notice)));
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines) {
		if(isFinishNotice){
		    lines.add(new ScriptLineInfo(getResString(R.string.finish_notice), getResString(R.string.Commons_Yes)));
        }
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		return new PreparedRunnable(scriptManager, this) {
			@Override
			public void runscript() {
                setState(getResString(R.string.state_success), scriptManager);
				// runNextScript is not called, so the chain stops here after pausing.
				scriptManager.pause();
				if(isFinishNotice){
                    String info = getResString(R.string.Script_AlreadyPause);
					MyUtils.notice(scriptManager.getBrowserWindow(), info, info);
				}
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed obj) {
		// Writing the key only when the flag is true still round-trips, because an absent key
		// parses back as false.
		if(isFinishNotice){
            obj.put(getResString(R.string.finish_notice), getResString(R.string.Commons_Yes));
		}
	}
}
