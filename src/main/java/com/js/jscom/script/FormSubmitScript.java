/*
 * Fills in and submits a form on the current page of the manager's browser window. prepareRun
 * checks that the page has forms or anchors and a target it can submit. It can also turn each
 * value into a random string that matches it as a regex. The runnable submits through the page,
 * then posts or loads the resulting request and continues from the load listener.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.R;
import com.js.jscom.model.FormInfo;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.WebPage;
import com.mifmif.common.regex.Generex;

import java.util.AbstractCollection;
import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 表单填写提交
 */
public class FormSubmitScript extends RunnableScript{

	Integer appearNum;
	String butStr;
	/**
	 * Held in field order: index 0 is saved under the input label plus 1.
	 */
	ArrayList<String> values = new ArrayList<String>();

	boolean regTransform = false;
	boolean emptyAsDefault = false;

	public FormSubmitScript(Integer appearNum, String butStr, ArrayList<String> values) {
		super(null);
		
		this.appearNum = appearNum;
		this.values = values;
		this.butStr = butStr;

	}
	
	public FormSubmitScript(JSONObject scriptJson) {
		super(scriptJson);
		
		// Reads input1, input2 and so on until the first missing key, so a gap ends the list: with
		// only input1 and input3, one value is kept.
		for (int i = 1; ; i++) {
			String value = scriptJson.optString(
					ZDScript.getResString(R.string.input) + i, null);
			if (value == null) {
				break;
			}
			values.add(value);
		}
		
		butStr = scriptJson.optString(ZDScript.getResString(R.string.but_str), null);
		if(TextUtils.isEmpty(butStr)) butStr = null;

		String key = ZDScript.getResString(R.string.appear_num);
		// A missing or JSON null appear_num gives null, and a present value that is not a number
		// falls back to 1.
		appearNum = scriptJson.isNull(key) ? null : scriptJson.optInt(key, 1);

		// Each flag is true only when its stored text equals the Commons_Yes string.
		this.regTransform = ZDScript.getResString(R.string.Commons_Yes).equals(
				scriptJson.optString(ZDScript.getResString(R.string.input_reg_transform)));
		this.emptyAsDefault = ZDScript.getResString(R.string.Commons_Yes).equals(
				scriptJson.optString(ZDScript.getResString(R.string.input_empty_as_default)));
	}
	

	@Override
	public void onCreateInfoViewLines(
			ZDScriptManager zdScriptManager, ArrayList<ScriptLineInfo> scriptLineInfos) {
		if(appearNum != null)
			scriptLineInfos.add(new ScriptLineInfo(ZDScript.getResString(R.string.appear_num), appearNum));
		if(!TextUtils.isEmpty(butStr)) 
			scriptLineInfos.add(new ScriptLineInfo(ZDScript.getResString(R.string.but_str), butStr));
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i);
			// With emptyAsDefault on, the info view shows empty values as the default label. With
			// regTransform on, it prefixes non-empty values with the regex label. The stored
			// values stay the same.
			if(TextUtils.isEmpty(value) && emptyAsDefault){
				value = ZDScript.getResString(R.string.Commons_Default);
			}else if(!TextUtils.isEmpty(value) && regTransform){
				value = ZDScript.getResString(R.string.reg_prefix) + value;
			}
			scriptLineInfos.add(new ScriptLineInfo(ZDScript.getResString(R.string.input) + (i + 1), value));
		}
	}
	
	@Override
	public int getLevel() {
		// Level 0 only when nothing but the input values is set.
		if(appearNum == null && TextUtils.isEmpty(butStr) && !regTransform && !emptyAsDefault){
			return 0;
		}else{
			return 1;
		}
	}
	
	public int getValuesSize() {
		return values.size();
	}

	private ArrayList<String> getValueAfterReg() {
		ArrayList<String> regValues = new ArrayList<String>();
		for(String value : values){
			if(TextUtils.isEmpty(value)){
				regValues.add(value);
				continue;
			}
			try{
				// Each non-empty value is read as a regex and Generex returns a random matching
				// string, so "[0-9]{3}" gives three digits. A pattern Generex cannot handle is
				// kept as written.
				Generex generex = new Generex(value);
				regValues.add(generex.random());
			}catch(Exception e){
				e.printStackTrace();
				regValues.add(value);
			}
		}
		return regValues;
	}
	
	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		final BrowserWindow browserWindow = scriptManager.getBrowserWindow();
		final WebPage nowPage = browserWindow.getNowPage();
		AbstractCollection<?> forms = nowPage.getForms();
		AbstractCollection<?> anchors = nowPage.getAnchors();
		
		// Fails here only when both collections are present and empty. A null collection passes on
		// to checkCanSubmitInputs.
		if(forms != null && forms.size() == 0 && 
				anchors != null && anchors.size() == 0) {
			setState(ZDScript.getResString(R.string.state_no_forms), scriptManager);
			return null;
		}
		
		final ArrayList<String> valueAfterReg = regTransform ? getValueAfterReg() : values;
		if(!nowPage.checkCanSubmitInputs(appearNum, butStr)) {
			setState(ZDScript.getResString(R.string.state_not_found_forms), scriptManager);
			return null;
		}
		
		return new PreparedRunnable(scriptManager, this) {
			@Override
			public void runscript() {
				FormSubmitScript.this.setState(ZDScript.getResString(R.string.state_executing), scriptManager);
				FormInfo formInfo = nowPage.submitInputs(appearNum, butStr, valueAfterReg, emptyAsDefault);
				// With no form info the script reports an error and moves on at once. Otherwise
				// the next script starts from the listener given to post or loadUrl.
				if(formInfo == null) {
					FormSubmitScript.this.setState(ZDScript.getResString(R.string.state_error_forms), scriptManager);
					scriptManager.runNextScript();
				} else {
					if(formInfo.isPostMethod() ) {
						browserWindow.post(formInfo.getUrl(), formInfo.getAllInputs(), getRunNextListener());
					} else {
						browserWindow.loadUrl(formInfo.getUrl(), formInfo.getAllInputs(), getRunNextListener());
					}
				}
			}
		};

	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
		if(appearNum != null) json.put(ZDScript.getResString(R.string.appear_num), appearNum);
		if(!TextUtils.isEmpty(butStr)) json.put(ZDScript.getResString(R.string.but_str), butStr);
		for (int i = 0; i < values.size(); i++) {
			json.put(
					ZDScript.getResString(R.string.input) + (i + 1), values.get(i));
		}
		if(regTransform){
			json.put(ZDScript.getResString(R.string.input_reg_transform), ZDScript.getResString(R.string.Commons_Yes));
		}
		if(emptyAsDefault){
			json.put(ZDScript.getResString(R.string.input_empty_as_default), ZDScript.getResString(R.string.Commons_Yes));
		}
	}
	
}
