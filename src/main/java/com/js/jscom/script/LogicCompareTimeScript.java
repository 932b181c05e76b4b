/*
 * Decides whether the current moment is past a configured time and runs the after-time or
 * before-time nested script. The time may be a full timestamp, a time of day meaning today, or a
 * relative offset with a leading plus. On the first prepareRun a relative offset is turned into an
 * absolute time and stored in timeInRun, which getTimeOrInRunTime prefers over time until
 * onScriptManagerStopRun clears it.
 */
package com.js.jscom.script;

import android.text.TextUtils;
import android.util.Log;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.utils.MyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class LogicCompareTimeScript extends BasicInnerAbleScript {

	RunnableScript logicTrueParam = null;
	RunnableScript logicFalseParam = null;
	String time = "";

	@Override
	public void onScriptManagerStopRun(ZDScriptManager scriptManager) {
		super.onScriptManagerStopRun(scriptManager);
		// Clearing the resolved target lets the next run compute a fresh relative offset.
		timeInRun = null;
	}

	@Override
	public void setAllState(String state, final ZDScriptManager scriptManager) {
		super.setAllState(state, scriptManager);
		if (logicFalseParam != null) logicFalseParam.setAllState(state, scriptManager);
		if (logicTrueParam != null) logicTrueParam.setAllState(state, scriptManager);
	}

	public LogicCompareTimeScript(JSONObject json) {
		super(json);
		time = json.optString(getResString(R.string.set_time), "");
		// Full-width minus, plus and colon become ASCII and runs of two or three spaces collapse,
		// so typed input parses the same way.
		time = time.replace("－", "-").replace("＋", "+").replace("：", ":").replace("   ", " ").replace("  ", " ").trim();
		logicTrueParam = (RunnableScript) ZDScriptFactory.createScript(json.optString(getResString(R.string.logic_after_time_then_run), null));
		logicFalseParam = (RunnableScript) ZDScriptFactory.createScript(json.optString(getResString(R.string.logic_before_time_then_run), null));
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {

		if (getTimeOrInRunTime() == null) {
			setState(getResString(R.string.state_paramerror), scriptManager);
			return null;
		}

		// A malformed number throws and is swallowed here, leaving the unresolved string to the
		// parsing below.
		try {
			// A relative time is split on colons as seconds, minutes:seconds or
			// hours:minutes:seconds; +1:30 gives 60000 + 30000 = 90000 ms, which is added to the
			// current time and stored formatted in timeInRun. More than three parts is a parameter
			// error.
			if (getTimeOrInRunTime().startsWith("+")) {
				String timeStr = getTimeOrInRunTime().substring(1);
				Long laterTime = null;
				String[] timeStrArray = timeStr.split(":");
				if (timeStrArray.length == 1) {
					laterTime = Integer.valueOf(timeStrArray[0].trim()) * 1000L;
				} else if (timeStrArray.length == 2) {
					laterTime = Integer.valueOf(timeStrArray[0].trim()) * 60L * 1000 + Integer.valueOf(timeStrArray[1].trim()) * 1000L;
				} else if (timeStrArray.length == 3) {
					laterTime = Integer.valueOf(timeStrArray[0].trim()) * 60L * 60 * 1000 + Integer.valueOf(timeStrArray[1].trim()) * 60L * 1000 + Integer.valueOf(timeStrArray[2].trim()) * 1000L;
				}

				if (laterTime == null) {
					setState(getResString(R.string.state_paramerror), scriptManager);
					return null;
				}

				timeInRun = MyUtils.formatShowedTime(System.currentTimeMillis() + laterTime);
			}
		} catch (Exception e) {
		}

		// 当前时间
		Date localDate = new Date(System.currentTimeMillis());

		Date setDate = null;
		// First tries the string as a full timestamp.
		Long setDateLong = MyUtils.parseShowedTime(getTimeOrInRunTime());
		if (setDateLong != null) {
			setDate = new Date(setDateLong);
		}

		if (setDate == null) {
			// Failing that, the string is taken as a time of day and prefixed with today's date;
			// getYear counts from 1900 and getMonth from 0, hence the offsets.
			Long setDateLong2 = MyUtils.parseShowedTime((localDate.getYear() + 1900) + "-" + (localDate.getMonth() + 1) + "-" + localDate.getDate()
					+ " " + getTimeOrInRunTime().trim());
			if (setDateLong2 != null) {
				setDate = new Date(setDateLong2);
			}
		}

		if (setDate == null) {
			setState(getResString(R.string.state_paramerror), scriptManager);
			return null;
		}
		if (App.LOG) Log.d("fax", "setDate+:" + (MyUtils.formatShowedTime(setDate.getTime())));
		// Strictly after selects the after-time branch, so at exactly the set time the before-time
		// branch runs.
		final boolean logicTrueOrFalse = localDate.after(setDate);
		// 提前返回
		if (logicTrueOrFalse && logicTrueParam == null) {
			setState(getResString(R.string.state_logiccomparetime_trueisempty), scriptManager);
			return null;
		}
		if (!logicTrueOrFalse && logicFalseParam == null) {
			setState(getResString(R.string.state_logiccomparetime_falseisempty), scriptManager);
			return null;
		}

		if (App.LOG) Log.d("fax", "localDate :" + localDate.toString() + ", setDate:" + setDate.toString());
		return new LogicPreRunnable(scriptManager, this, logicTrueOrFalse ? logicTrueParam : logicFalseParam);

	}

	@Override
	public void onAddInneredScripts(ZDScriptManager scriptManager, Map<String, RunnableScript> scripts) {
		if (logicTrueParam != null) scripts.put(getResString(R.string.logic_after_time_then_run),logicTrueParam);
		if (logicFalseParam != null) scripts.put(getResString(R.string.logic_before_time_then_run),logicFalseParam);
	}

	@Override
	public void onCreateInfoLinesWithOutInnered(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lineInfos) {
		// Shows the resolved target while a relative time is in effect, whereas serialization
		// keeps the text as configured.
		if (getTimeOrInRunTime() != null) lineInfos.add(new ScriptLineInfo(getResString(R.string.set_time), getTimeOrInRunTime()));
	}

	@Override
	public void toStringContentWithOutInnered(JSONObjectFixed jsonObject) {
		// An empty time is not written.
		if(TextUtils.isEmpty(time))return;
		jsonObject.put(getResString(R.string.set_time), time);
	}

	String timeInRun;

	private String getTimeOrInRunTime() {
		return timeInRun == null ? time : timeInRun;
	}

}
