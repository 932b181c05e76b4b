/*
 * Holds a delay, a repeat count, a run-logic name, two optional nested scripts and two yes/no
 * finish flags. JSON keys and the yes value are localized resource strings, so the JSON
 * constructor and toStringContent must use the same resource ids. Optional settings are written
 * only when they differ from their defaults, and canShowSimple reports whether any of them is set.
 * The nested scripts are exposed through getInneredScripts and receive the stop and pre-next-run
 * notifications this object gets.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.script.util.ScriptStateUtil;

import java.util.ArrayList;
import java.util.List;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class BaseParam extends ZDScript implements ZDScript.InnerAbleScript{
	 

	/**
	 * True as soon as any optional setting differs from its default; the delay and repeat count
	 * play no part.
	 */
	public boolean canShowSimple() {
		//启用条件
		return   !isNormalLogic()
				||  bundledParam!=null
				||  allFailParam!=null 
				||  isFinishNotice
				||  isFinishCloseWindow
				;
	}

	/**
	 * A missing logic value counts the same as the default resource string.
	 */
	private boolean isNormalLogic() {
		return runScriptsLogic==null || getResString(R.string.run_scripts_logic_default).equals(runScriptsLogic );
	}
	
	String runScriptsLogic=null;//运行逻辑：
	RunnableScript bundledParam=null;//绑定参数：
	RunnableScript allFailParam=null;//全部失败参数：
	boolean isFinishNotice=false;//完成声音：
	boolean isFinishCloseWindow=false;//结束时关闭窗口：
 
	
	public static BaseParam defaultBaseParam(){
		return new BaseParam(1500, 0, 1);
	}
	
	public BaseParam(long timeValue,int timeUnit,long repeatCount){
		super(null);
		this.timeValue = timeValue;
		this.timeUnit = timeUnit;
		this.repeatCount = repeatCount;
	}
	
	public BaseParam( JSONObject json){
		super(json);
		if(timeValue<0){
			timeValue=0;
		}
		runScriptsLogic = json.optString(getResString(R.string.run_scripts_logic),null );
		// Only a value equal to the localized yes string sets a flag; any other value, including a
		// missing key, leaves it false.
		isFinishNotice =  getResString(R.string.Commons_Yes).equals(json.optString(getResString(R.string.finish_notice),null ));
		isFinishCloseWindow = getResString(R.string.Commons_Yes).equals(json.optString(getResString(R.string.finish_close_window),null ));
		// A missing key keeps the repeatCount value already held.
		repeatCount=json.optLong(getResString(R.string.repeat_count_base),repeatCount);
		bundledParam = (RunnableScript) ZDScriptFactory.createScript(json.optString(getResString(R.string.before_run_script),null ));
		allFailParam = (RunnableScript) ZDScriptFactory.createScript(json.optString(getResString(R.string.allfail_run_script),null ));
	}

	/**
	 * Emits the base class's end output straight after its head; the empty toStringEnd override
	 * keeps the end step itself from writing anything.
	 */
	public void toStringHead(JSONObjectFixed json) {
		super.toStringHead(json);
		super.toStringEnd(json);
	}

	@Override
	public void toStringEnd(JSONObjectFixed json) {
	}

	@Override
	public void toStringContent(JSONObjectFixed json) {
		json.put(getResString(R.string.repeat_count_base), repeatCount);
		if(!isNormalLogic()){
			json.put(getResString(R.string.run_scripts_logic), runScriptsLogic);
		}
		if(isFinishNotice){
			json.put(getResString(R.string.finish_notice),getResString(R.string.Commons_Yes) );
		}
		if(isFinishCloseWindow){
			json.put(getResString(R.string.finish_close_window), getResString(R.string.Commons_Yes));
		}
		if(bundledParam!=null){
			json.put(getResString(R.string.before_run_script), bundledParam.toJson());
		}
		if(allFailParam!=null){
			json.put(getResString(R.string.allfail_run_script), allFailParam.toJson());
		}
	}
	
	
	 

	@Override
	public ArrayList<ScriptLineInfo> createInfoViewLines(ZDScriptManager scriptManager) {
		ArrayList<ScriptLineInfo> list= new ArrayList<ScriptLineInfo>();
	
 		list.add(new ScriptLineInfo(getResString(R.string.time_delay), "" + timeValue+getUnitStr(timeUnit)));
		// Shows progress as current/total while counting, e.g. nowRepeatCount 2 and repeatCount 5
		// give '2/5'. A repeatCount of 0 or less shows the unlimited text instead, e.g. '2/'
		// followed by that text.
		String nowStr = nowRepeatCount>0? nowRepeatCount+"/":"";
		if (repeatCount <= 0) {
			nowStr+=getResString(R.string.unlimited);
		} else {
			nowStr+=repeatCount;
		}
		list.add(new ScriptLineInfo(getResString(R.string.repeat_count_base), nowStr ));
		

		// The compact form replaces all detail lines with one '...' line whose icon reflects the
		// bundled script's state; with no bundled script or no state, the icon id stays null.
		if (isShowSimple) {
			Integer resId=null;
			if(bundledParam!=null ){
				String state= bundledParam.state ;
				if(state!=null){
					ScriptStateUtil.ScriptState scriptState =ScriptStateUtil.getStateEnum(state);
					if(scriptState==ScriptStateUtil.ScriptState.Waiting){
						resId=R.drawable.script_state_wait;
					}else if(scriptState==ScriptStateUtil.ScriptState.WaitingDelay
							|| scriptState==ScriptStateUtil.ScriptState.Executing ){
						resId=R.drawable.script_state_running;
					}else if(scriptState==ScriptStateUtil.ScriptState.Success){
						resId=R.drawable.script_state_suc;
					}else {
						resId=R.drawable.script_state_error;
					}
				}
			}
			list.add(new ScriptLineInfo("...","").setNameDrawablLeftResId(resId));
		}else{
			if(runScriptsLogic!=null && !getResString(R.string.run_scripts_logic_default).equals(runScriptsLogic)){
				list.add(new ScriptLineInfo(getResString(R.string.run_scripts_logic), runScriptsLogic ));
			} 
			if(bundledParam!=null){
				list.add(new ScriptLineInfo(getResString(R.string.before_run_script), bundledParam ));
			}
			if(allFailParam!=null){
				list.add(new ScriptLineInfo(getResString(R.string.allfail_run_script), allFailParam  ));
			}
			if(isFinishNotice){
				list.add(new ScriptLineInfo(getResString(R.string.finish_notice), getResString(R.string.Commons_Yes)));
			}
			if(isFinishCloseWindow){
				list.add(new ScriptLineInfo(getResString(R.string.finish_close_window),getResString(R.string.Commons_Yes)));
			}
		}
		return list;
	}

	@Override
	public void onScriptManagerStopRun(final ZDScriptManager scriptManager) {
		// Resets the progress counter so the next run counts from zero, then forwards the stop to
		// both nested scripts.
		nowRepeatCount = 0;
		if(bundledParam!=null){
			bundledParam.onScriptManagerStopRun(scriptManager);
		}
		if(allFailParam!=null){
			allFailParam.onScriptManagerStopRun(scriptManager);
		}
	}
	
	
	@Override
	public void onScriptManagerPreNextRun(String preState,ZDScriptManager scriptManager) {
		if(bundledParam!=null){
			bundledParam.onScriptManagerPreNextRun(preState,scriptManager);
		}
		if(allFailParam!=null){
			allFailParam.onScriptManagerPreNextRun(preState,scriptManager);
		}
	}
	
	@Override
	public List<RunnableScript> getInneredScripts() {
		// Returns a fresh list with the bundled script first and absent scripts omitted; it is
		// empty when neither is set.
		ArrayList<RunnableScript>  list = new ArrayList<RunnableScript>();
		if(bundledParam!=null){
			list.add(bundledParam);
		}
		if(allFailParam!=null){
			list.add(allFailParam);
		}
		return list;
	}
	

	private boolean isShowSimple  = false;

	public boolean isShowSimple() {
		return isShowSimple;
	}

	public void setShowSimple(boolean isShowSimple) {
		this.isShowSimple = isShowSimple;
	}

}
