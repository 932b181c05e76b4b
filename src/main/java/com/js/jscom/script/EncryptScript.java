/*
 * Wraps another runnable script, stored either as a plain JSON object under "script" or as an
 * XOR-encoded string under "scriptEncrypt", and runs it in its own place. onScriptManagerCreated
 * must run first: it builds the inner script and takes over its scheduling settings. prepareRun
 * then checks the user and deadline limits before delegating to the inner script's prepareRun.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.script.share.EncryptScriptUtil;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.utils.NetTimeHelper;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class EncryptScript extends RunnableScript{

	JSONObject scriptJson;
	RunnableScript script;
	String type;
	private long timeDelay = 0;
	String limitUser;
	long limitTime;
	
	public EncryptScript(JSONObject scriptJson) {
		super(scriptJson);
		this.scriptJson = scriptJson;

		limitUser = scriptJson.optString("限定用户");
		limitTime = scriptJson.optLong("截止时间");
	}

	@Override
	public JSONObject toJson() {
		// Returns the JSON as loaded, so saving keeps the encoded or plain inner form unchanged,
		// which is why toStringContent writes nothing.
		return scriptJson;
	}

	@Override
	public void onScriptManagerCreated(ZDScriptManager zdScriptManager) {
		super.onScriptManagerCreated(zdScriptManager);
		String encrypted = scriptJson.optString("scriptEncrypt");
		JSONObject innerJson;
		if(!TextUtils.isEmpty(encrypted)){
			try{
				// The key comes from the manager's getPkInfo().genKey(). If the decoded text does
				// not parse as JSON, innerJson is null, script stays unset and prepareRun reports
				// a parse error.
				innerJson = new JSONObject(MyUtils.xorString(zdScriptManager.getPkInfo().genKey(), encrypted));
			}catch(Exception e){
				e.printStackTrace();
				innerJson = null;
			}
		}else{
			innerJson = scriptJson.optJSONObject("script");
		}
		if(innerJson!=null){
			ZDScript s = ZDScriptFactory.createScript(innerJson);
			if(s instanceof RunnableScript){
				script = (RunnableScript)s;
			}
		}
		// The wrapper copies the inner delay, repeat count, limit count and enabled flag, then
		// resets the inner script to delay 0, one repeat, limit 0 and enabled. The manager
		// therefore schedules by the wrapper's values only.
		if(script!=null){
			type = script.getType();
			timeDelay = script.getTimeDelayMillis();
			script.setTimeValue(0);
			repeatCount = script.repeatCount;
			script.repeatCount = 1;
			limitCount = script.limitCount;
			script.limitCount = 0;
			isEnable = script.isEnable;
			script.isEnable = true;
			// State changes and run completion are forwarded under the wrapper, so the manager
			// sees this script finish rather than the inner one.
			script.setOnStateChangeListener(new OnStateChangeListener() {
				@Override
				public void onChange(RunnableScript script, String newState, ZDScriptManager manager) {
					EncryptScript.this.setState(newState, manager);
				}
			});
			script.setRunningListener(new RunningListener() {
				
				@Override
				public void onRunFinish(RunnableScript script, ZDScriptManager zdScriptManager) {
					zdScriptManager.onScriptRunFinish(EncryptScript.this);
				}
				
				@Override
				public void onPreRun(RunnableScript script) {
				}
				
				@Override
				public void onExecutingFinish(RunnableScript script, ZDScriptManager zdScriptManager) {
					
				}
			});
		}
	}

	@Override
	public boolean onShouldCreateTypeInfo() {
		return true;
	}
	
	@Override
	public PreparedRunnable prepareRun(ZDScriptManager zdScriptManager) {
		if(script == null) {
			setState(ZDScript.getResString(R.string.state_parse_error), zdScriptManager);
			return null;
		}
		
		String userErr = EncryptScriptUtil.checkUserLimitRun(limitUser);
		if(!TextUtils.isEmpty(userErr)){
			setState(userErr, zdScriptManager);
			return null;
		}
		
		// A limitTime of 0 or below means no deadline. Otherwise it is compared with the cached
		// network time.
		if(limitTime > 0 && limitTime < NetTimeHelper.getCachedNetTime()){
			setState("已到达脚本使用截止时间", zdScriptManager);
			return null;
		}
		
		return script.prepareRun(zdScriptManager);
	}


	@Override
	public void onCreateInfoViewLines(ZDScriptManager zdScriptManager,
			ArrayList<ScriptLineInfo> scriptLineInfos) {
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
	}


	@Override
	public long getTimeDelayMillis() {
		return timeDelay;
	}

}
