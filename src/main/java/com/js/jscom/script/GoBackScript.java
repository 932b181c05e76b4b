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
	public PreparedRunnable prepareRun(ZDScriptManager zDScriptManager) {
		final BrowserWindow zDWindow = zDScriptManager.getBrowserWindow();
		if(!zDWindow.canGoback()) {
			setState(ZDScript.getResString(R.string.state_cant_goback), zDScriptManager);
			return null;
		}
		
		return new PreparedRunnable(zDScriptManager, this) {
			
			@Override
			public void runscript() {
				if(zDWindow.getActivity().getShowingWindow() == zDWindow)
					zDWindow.getActivity().showGoBackAnim();
				zDWindow.goBack();
				GoBackScript.this.setState(ZDScript.getResString(R.string.state_success), zDScriptManager);
				zDScriptManager.runNextScript();
			}
		};
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
	}
	
}
