/*
 * Defines a command that clears the current run counts of every limited command in the same script
 * manager, then continues to the next command.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 重置限制指令
 *
 */
public class ResetLimitScript extends RunnableScript {

	public ResetLimitScript(JSONObject json) {
		super(json);
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> lines) {
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		return new PreparedRunnable(scriptManager, this) {
			@Override
			public void runscript() {
                setState(getResString(R.string.state_success), scriptManager);
				// Iterates every command in the manager, this one included. A command with
				// limitCount 3 and nowLimitCount 2 is cleared and redrawn; one with limitCount 0,
				// or one that has not run yet, is left as it is.
				for (RunnableScript script : scriptManager) {
					//如果需要重置 并且该需要重置的已经跑了一次 那么才重置
					if (script.limitCount > 0 && script.nowLimitCount > 0) {
						script.clearNowLimitCount();
						script.postRefreshView(scriptManager);
					}
				}
                scriptManager.runNextScript();
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed arg0) {
	}
}
