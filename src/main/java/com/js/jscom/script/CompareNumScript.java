/*
 * Reads the number that follows textAfter on the current browser page, compares it with
 * compareValue, and opens the link whose text is textClicked when the test passes. JSON stores the
 * comparison as one string: a two-character type from compare_num_type_values followed by the
 * number. The constructor parses that string, and toStringContent rebuilds it the same way.
 * prepareRun sets a failure state and returns null at the first check that fails.
 */
package com.js.jscom.script;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class CompareNumScript extends RunnableScript{
 
	String textAfter="";//text:
	String textClicked="";//text:
	long compareValue=0;//num:
	int compareTypeValuesIndex = 0;
	
	public String getCompareTypeValuesIndexStr(){
		try {
			return App.getContext().getResources().getStringArray(R.array.compare_num_type_values)[compareTypeValuesIndex];
		} catch (Exception e) {
			return "error";
		}
	}
	/**
	 * Unknown types fall back to index 0.
	 */
	public int getCompareTypeValuesIndex(String val){
		String[] vals = App.getContext().getResources().getStringArray(R.array.compare_num_type_values);
		for (int i = 0; i < vals.length; i++) {
			if(val.equals(vals[i])){
				return i;
			}
		}
		return 0;
	}
	
	
	public CompareNumScript(JSONObject json) {
		super(json);
		textAfter = json.optString(getResString(R.string.text_behind), "");
		String judge = json.optString(getResString(R.string.compare_num_judge),null);
		// For judge T followed by "100", where T is the array entry at index 2, this gives index 2
		// and compareValue 100.
		compareTypeValuesIndex = getCompareTypeValuesIndex(judge.substring(0, 2));
		compareValue = Long.valueOf(judge.substring(2));
		textClicked = json.optString(getResString(R.string.text_clicked), "");
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> list) {
		if(textAfter!=null){
			list.add(new ScriptLineInfo(getResString(R.string.text_behind), textAfter));
		}
		list.add(new ScriptLineInfo(getResString(R.string.compare_num_judge), getCompareTypeValuesIndexStr()+compareValue));
		if(textClicked!=null){
			list.add(new ScriptLineInfo(getResString(R.string.text_clicked), textClicked));
		}
	}
 
	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		final Long numAfterText = scriptManager.getBrowserWindow().getNowPage().getNumAfterText(textAfter) ;

		if( numAfterText==null){
			setState(getResString(R.string.state_not_find_num), scriptManager);//找不到数字
			return null;
		}
		// Index 0 passes only when the page number is below compareValue, 1 only when equal, 2
		// only when above; any other index always passes.
		switch (compareTypeValuesIndex) {
		case 0:
			if (numAfterText >= compareValue) {
				setState(getResString(R.string.state_cant_fit_equation), scriptManager);//不符合条件
				return null;
			}
			break;
		case 1:
			if (numAfterText != compareValue) {
				setState(getResString(R.string.state_cant_fit_equation), scriptManager);//不符合条件
				return null;
			}
			break;
		case 2:
			if (numAfterText <= compareValue) {
				setState(getResString(R.string.state_cant_fit_equation), scriptManager);//不符合条件
				return null;
			}
			break;
		default:
			break;
		}
		 
		// The link is looked up only after the number test passes, so a failed test never reports
		// a missing target.
		final String linkByText = scriptManager.getBrowserWindow().getNowPage().getLinkByText(textClicked);
		if(linkByText==null ||  linkByText.length()==0){
			setState(getResString(R.string.state_not_find_aim), scriptManager);//找不到目标
			return null;
		}
		
		return new PreparedRunnable(scriptManager , CompareNumScript.this) {
			@Override
			public void runscript() {
				// The state carries the number found, e.g. the executing text followed by '_150'.
				CompareNumScript.this.setState(getResString(R.string.state_executing)+"_"+String.valueOf(numAfterText), scriptManager);//执行中
				scriptManager.getBrowserWindow().loadUrl(linkByText, getRunNextListener());
			}
		};		
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
		json.put(getResString(R.string.text_behind), textAfter);
		json.put(getResString(R.string.compare_num_judge), getCompareTypeValuesIndexStr()+compareValue);
		json.put(getResString(R.string.text_clicked), textClicked);
	}

}
