/*
 * Defines a command that shows a stored text message in the running script's browser window and
 * then moves on to the next command. The message is read from JSON, shown as an info line and
 * written back under the same key.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.utils.MyUtils;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 提示指令
 */
public class NoticeScript extends RunnableScript{
	private String info = "";

	public NoticeScript(JSONObject obj) {
		super(obj);
        // A missing content key gives an empty message rather than null.
        info = obj.optString(getResString(R.string.scriptnotice_content), "");
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines) {
		lines.add(new ScriptLineInfo(getResString(R.string.scriptnotice_content), info));
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		return new PreparedRunnable(scriptManager, this) {
			@Override
			public void runscript() {

                // The success state is set before the notice is shown, and the chain continues
                // right after.
                setState(getResString(R.string.state_success), scriptManager);
				MyUtils.notice(scriptManager.getBrowserWindow(), info , info);
                scriptManager.runNextScript();
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed obj) {
        obj.put(getResString(R.string.scriptnotice_content), info);
	}

	public String getInfo() {
		return info;
	}
}
