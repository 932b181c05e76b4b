/*
 * Steps the manager's browser window back one page and fails at prepare time when there is no back
 * history.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.window.BrowserWindow;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 返回
 */
public class GoBackScript extends RunnableScript{
	
	public GoBackScript() {
		super(null);
	}
	
	public GoBackScript(JSONObject scriptJson) {
		super(scriptJson);
	}

	@Override
	public void onCreateInfoViewLines(
			ZDScriptManager zdScriptManager, ArrayList<ScriptLineInfo> scriptLineInfos) {
	}
	
	@Override
	public PreparedRunnable prepareRun(ZDScriptManager scriptManager) {
		final BrowserWindow browserWindow = scriptManager.getBrowserWindow();
		if(!browserWindow.canGoback()) {
			setState(ZDScript.getResString(R.string.state_cant_goback), scriptManager);
			return null;
		}
		
		return new PreparedRunnable(scriptManager, this) {
			
			@Override
			public void runscript() {
				// The back animation plays only when this window is the one on screen. Success is
				// reported and the next script starts right after goBack is called, without
				// waiting for a page load.
				if(browserWindow.getActivity().getShowingWindow() == browserWindow)
					browserWindow.getActivity().showGoBackAnim();
				browserWindow.goBack();
				GoBackScript.this.setState(ZDScript.getResString(R.string.state_success), scriptManager);
				scriptManager.runNextScript();
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
	}
	
}
