/*
 * Abstract base for script steps that a ZDScriptManager runs, which can be disabled, repeated or
 * limited, and which show their status as info rows in a bound VerticalLayout. setState changes
 * the state text, posts a refresh of the bound view and tells the state listener.
 * createInfoViewLines turns the state, counters and the subclass's own rows into ScriptLineInfo
 * entries, and refreshView rebuilds the layout from them. Running starts with doPrepareRun, which
 * checks the manager's limit info before it calls the subclass's prepareRun. waitToStart and
 * setPauseTime keep the delay timing behind the percent shown while the step waits.
 */
package com.js.jscom.script;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.model.VerticalLayout;
import com.js.jscom.script.util.ScriptStateUtil;
import com.js.jscom.script.util.ScriptTracker;
import com.js.jscom.utils.BasicDialogBuilder;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public abstract class RunnableScript extends ZDScript {
	/**
	 * Display text of the current run state; ScriptStateUtil.getStateEnum maps it to a kind, and
	 * null means no state row is shown.
	 */
	public String state;
	boolean isEnable = true;//是否启用
	int limitCount = 0;//循环限制次数, 默认无限制(0)
	/**
	 * clearNowLimitCount resets this, for inner scripts too; no code in this class raises it.
	 */
	int nowLimitCount = 0;//正在记数的limitCount

	private OnStateChangeListener onStateChangeListener;
	private RunningListener runningListener;
	/**
	 * Wall-clock milliseconds when a wait was paused; null while not paused.
	 */
	private Long pauseTime;
	/**
	 * Start of the current delay, moved back by any time already waited before a pause.
	 */
	private Long preparedTime;
	/**
	 * Length of the current delay, in the same millisecond scale as System.currentTimeMillis.
	 */
	private long timeDelay;

	/**
	 * Only forwards to setState here; the stop and pre-next-run callbacks go through this method
	 * instead of setState.
	 */
	public void setAllState(String state, ZDScriptManager scriptManager) {
		setState(state, scriptManager);
	}

	/**
	 * 未在运行脚本时, 只允许清空状态
	 */
	public void setState(String state, ZDScriptManager scriptManager) {
		// The new state is applied with no manager, while the manager is running, or when it is
		// null or empty. For example, setting the success text on a stopped manager is ignored,
		// but clearing to null still works.
		if (scriptManager == null || scriptManager.isRunningScript() || TextUtils.isEmpty(state)) {
			this.state = state;

			if (scriptManager != null) {
				// postRefreshView needs the manager, so without one only the field and the
				// listener change.
				postRefreshView(scriptManager);
			}

			if (onStateChangeListener != null) {
				onStateChangeListener.onChange(this, state, scriptManager);
			}
		}
	}

	public boolean isRunSuc() {
		return ScriptStateUtil.getStateEnum(state) == ScriptStateUtil.ScriptState.Success;
	}

	public boolean isRunSucOrExecuting() {
		ScriptStateUtil.ScriptState stateType = ScriptStateUtil.getStateEnum(state);
		return stateType == ScriptStateUtil.ScriptState.Success || stateType == ScriptStateUtil.ScriptState.Executing;
	}

	public void setRepeatCount(Context context, Runnable onFinish) {
		final EditText editText = new EditText(context);
		editText.setTextColor(ContextCompat.getColor(context, R.color.text_white));
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Counts of 1 or less leave the field empty, because 1 is the value for no repeat.
		if (repeatCount > 1) editText.setText(repeatCount + "");

		new BasicDialogBuilder(context)
				.setTitle(R.string.Script_PleaseInputRepeatTime)
				.setView(editText)
				.setNegativeButton(R.string.Commons_Cancel, null)
				.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Empty, non-numeric or overflowing text throws and is caught. Every
							// result below 2 becomes 1: "0" gives 1 and "5" gives 5.
							int count = Integer.valueOf(editText.getText().toString());
							if (count > 1) repeatCount = count;
							else repeatCount = 1;
						} catch (Exception ignored) {
							repeatCount = 1;
						}

						// A given onFinish replaces the default refresh of the bound view.
						if (onFinish != null) {
							onFinish.run();
						} else {
							refreshView();
						}
					}
				}).create().show();
	}

	public void setLimitCount(Context context, Runnable onFinish) {
		final EditText editText = new EditText(context);
		editText.setTextColor(ContextCompat.getColor(context, R.color.text_white));
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);

		if (limitCount > 0) editText.setText(limitCount + "");

		new BasicDialogBuilder(context)
				.setTitle(R.string.Script_PleaseInputLimitTime)
				.setView(editText)
				.setNegativeButton(R.string.Commons_Cancel, null)
				.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// This local shadows the field, so the field is written through
							// RunnableScript.this. Zero, negative or unparsable input stores 0,
							// which means no limit.
							int limitCount = Integer.valueOf(editText.getText().toString());
							if (limitCount > 0) RunnableScript.this.limitCount = limitCount;
							else RunnableScript.this.limitCount = 0;
						} catch (Exception ignored) {
							RunnableScript.this.limitCount = 0;
						}

						if (onFinish != null) {
							onFinish.run();
						} else {
							refreshView();
						}
					}
				}).create().show();
	}

	public RunnableScript(JSONObject json) {
		super(json);
		// A null json keeps the defaults: enabled, no limit, and the inherited repeatCount.
		if (json == null) return;

		// The step is disabled only when the stored value equals the localized No string, so a
		// missing key means enabled. The keys are resource strings, so the saved JSON depends on
		// them.
		isEnable = !getResString(R.string.Commons_No).equals(json.optString(getResString(R.string.is_enable)));
		limitCount = json.optInt(getResString(R.string.common_limit_count), limitCount);
		// If the key is absent, the current repeatCount is kept as the fallback.
		repeatCount = json.optLong(getResString(R.string.repeat_count_script), repeatCount);
	}

	@Override
	public void toStringEnd(JSONObjectFixed object) {
		super.toStringEnd(object);
		// Only values that differ from the defaults are written, matching how the constructor
		// reads them back.
		if (getRepeatCount() > 1) object.put(getResString(R.string.repeat_count_script), getRepeatCount());
		if (!isEnable) object.put(getResString(R.string.is_enable), getResString(R.string.Commons_No));
		if (limitCount > 0) object.put(getResString(R.string.common_limit_count), limitCount);
	}


	/**
	 * Rewrites the delay row's percent every 800 ms. The loop ends as soon as the manager is not
	 * running and playing, the state no longer holds the wait text, the bound layout belongs to
	 * another script, or the row is missing.
	 */
	private Runnable refreshTimedelayRun = new Runnable() {
		@Override
		public void run() {
			//在运行中才显示具体时间(否则是静态的)
			if (!MainActivity.getInstance().getShowingWindow().getScriptManager().isRunningAndPlaying())
				return;

			if (state == null || !state.contains(getResString(R.string.state_wait_timedelay)))
				return;

			VerticalLayout rootLayout = getBindedLayout();
			if (rootLayout == null || rootLayout.getTag() == null || !rootLayout.getTag().equals(scriptId))
				return;

			// The tag matches the one createInfoViewLines sets on the WaitingDelay row.
			View timedelayLine = rootLayout.findViewWithTag("timedelay");
			if (timedelayLine == null) return;
			TextView textview = (TextView) timedelayLine.findViewById(R.id.Script_InfoLine_Value);
			if (textview == null) return;

			textview.setText(getTimeDelayState());
			MainActivity.getInstance().getUiHandler().postDelayed(this, 800);
		}
	};

	private void refreshTimeDelayStateView() {
		// Removing first keeps at most one pending loop, even when the rows are rebuilt many
		// times.
		MainActivity.getInstance().getUiHandler().removeCallbacks(refreshTimedelayRun);
		MainActivity.getInstance().getUiHandler().postDelayed(refreshTimedelayRun, 800);
	}

	/**
	 * Gives the share of the delay that has passed, measured up to the pause time if paused, else
	 * up to now. For example, timeDelay 2000 with preparedTime 500 ms ago gives 25%. A zero delay
	 * or no start time shows 0%.
	 */
	public String getTimeDelayState() {
		int percent = 0;
		if (timeDelay != 0 && preparedTime != null) {
			long pauseTime = this.pauseTime != null ? this.pauseTime : System.currentTimeMillis();
			percent = (int) ((pauseTime - preparedTime) * 100 / timeDelay);
		}
		// The value is clamped to 0–100, so a clock change or an overrun never shows outside that
		// range.
		if (percent < 0) percent = 0;
		if (percent > 100) percent = 100;
		return getResString(R.string.state_wait_timedelay) + percent + "%";
	}

	/**
	 * 涉及scriptManager不能转移到constructor里
	 */
	public ArrayList<ScriptLineInfo> createInfoViewLines(ZDScriptManager scriptManager) {
		// Rows are added in this order: disabled flag, state, type, delay, repeat, limit, then the
		// subclass's rows.
		ArrayList<ScriptLineInfo> lines = new ArrayList<>();

		if (!isEnable) {
			lines.add(new ScriptLineInfo(getResString(R.string.is_enable), getResString(R.string.Commons_No))
					.setValueDrawablLeftResId(R.drawable.script_state_alert)
			);
		}

		// Any exception while building the state row is swallowed, so the remaining rows still
		// appear.
		try {//创建state message
			if (state != null) {
				ScriptStateUtil.ScriptState stateType = ScriptStateUtil.getStateEnum(this.state);
				String stateText = this.state;
				int iconResId = R.drawable.script_state_running;
				String tag = null;
				if (stateType == ScriptStateUtil.ScriptState.Waiting) {
					iconResId = R.drawable.script_state_wait;
				} else if (stateType == ScriptStateUtil.ScriptState.WaitingDelay) {
					iconResId = R.drawable.script_state_running;
					stateText = getTimeDelayState();
					tag = "timedelay";
					refreshTimeDelayStateView();
				} else if (stateType == ScriptStateUtil.ScriptState.Executing) {
					//保持运行中图标
				} else iconResId = stateType == ScriptStateUtil.ScriptState.Success ? R.drawable.script_state_suc : R.drawable.script_state_error;

				lines.add(new ScriptLineInfo(getResString(R.string.state), stateText)
						.setNameDrawablLeftResId(iconResId).setTag(tag)
				);
			}
		} catch (Exception ignore) {
		}

		if (onShouldCreateTypeInfo())
			lines.add(new ScriptLineInfo(getResString(R.string.script_type), getType()));

		// A negative timeValue hides the delay row; ShowInfoScript sets -1 for this.
		if (timeValue >= 0)
			lines.add(new ScriptLineInfo(getResString(R.string.time_delay), timeValue + getUnitStr(timeUnit)));

		if (getRepeatCount() > 1) {
			// Shows progress as, for example, "2/5" for the second of five repeats, or just "5"
			// before counting starts.
			String nowRepeat = nowRepeatCount > 0 ? (nowRepeatCount + "/") : "";
			lines.add(new ScriptLineInfo(getResString(R.string.repeat_count_script), nowRepeat + getRepeatCount()));
		}

		if (limitCount > 0) {
			String nowLimit = nowLimitCount > 0 ? (nowLimitCount + "/") : "";
			lines.add(new ScriptLineInfo(getResString(R.string.common_limit_count), nowLimit + limitCount));
		}

		onCreateInfoViewLines(scriptManager, lines);
		return lines;
	}

	public abstract void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines);

	public boolean onShouldCreateTypeInfo() {
		return true;
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	public void onScriptManagerStopRun(ZDScriptManager scriptManager) {
		// Stopping resets both counters and clears the state; null passes setState's check even
		// when the manager is not running.
		clearNowRepeatCount();
		clearNowLimitCount();
		setAllState(null, scriptManager);
	}

	@Override
	public void onScriptManagerPreNextRun(String filterExp, ZDScriptManager scriptManager) {
		// Only the repeat counter is reset, so nowLimitCount carries across runs; the state
		// becomes filterExp.
		clearNowRepeatCount();
		setAllState(filterExp, scriptManager);
	}

	public void clearNowLimitCount() {
		nowLimitCount = 0;
		// Recurses into inner scripts so that nested counters are reset too.
		if (this instanceof InnerAbleScript) {
			for (RunnableScript runnableScript : ((InnerAbleScript) this).getInneredScripts()) {
				runnableScript.clearNowLimitCount();
			}
		}
	}

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public int getLimitCount() {
		return limitCount;
	}

	//-----------------------------------------------
	public OnStateChangeListener getOnStateChangeListener() {
		return onStateChangeListener;
	}

	public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
		this.onStateChangeListener = onStateChangeListener;
	}

	public RunningListener getRunningListener() {
		return runningListener;
	}

	public void setRunningListener(RunningListener runningListener) {
		this.runningListener = runningListener;
	}

	//-----------------------------------------------
	public void setPauseTime(Long pauseTime) {
		this.pauseTime = pauseTime;
	}

	/**
	 * Sets the wait state and returns how much of the delay is left. After a pause, the time
	 * already waited is subtracted. For example, with delay 3000, paused 1000 ms after start, wd
	 * is 1000, preparedTime becomes now minus 1000, and 2000 is returned. Clearing pauseTime makes
	 * the next call start a new wait.
	 */
	public long waitToStart(long timeDelay, ZDScriptManager sm) {
		setState(getResString(R.string.state_wait_timedelay), sm);
		long wd = 0;
		if (pauseTime != null && preparedTime != null) {
			wd = this.pauseTime - preparedTime;
			pauseTime = null;
		}
		this.timeDelay = timeDelay;
		preparedTime = System.currentTimeMillis() - wd;
		return timeDelay - wd;
	}

	//-----------------------------------------------------------------------------------------------------
	public PreparedRunnable doPrepareRun(ZDScriptManager sm) {
		// Non-empty limit info becomes the state and pauses the manager; null is returned and
		// prepareRun is never called.
		String writingPermissionInfo = sm.checkScriptLimitInfo();
		if (!TextUtils.isEmpty(writingPermissionInfo)) {
			setState(writingPermissionInfo, sm);
			sm.pause();
			return null;
		}

		// Measures how many milliseconds prepareRun takes and reports it to ScriptTracker.
		long currentTimeMillis = System.currentTimeMillis();
		PreparedRunnable preparedRunnable = prepareRun(sm);
		long timeConsuming = System.currentTimeMillis() - currentTimeMillis;

		ScriptTracker.trackScriptPreRunCustom(this, timeConsuming);
		return preparedRunnable;
	}

	public abstract PreparedRunnable prepareRun(ZDScriptManager sm);

	//---------------------------------------------------------------------------------------------------
	public interface RunningListener {
		void onPreRun(RunnableScript runScript);

		void onExecutingFinish(RunnableScript runScript, ZDScriptManager sm);

		void onRunFinish(RunnableScript runScript, ZDScriptManager sm);
	}

	public interface OnStateChangeListener {
		void onChange(RunnableScript runScript, String changeTo, ZDScriptManager sm);
	}


	public VerticalLayout getBindedLayout() {
		// Returns null when the script list has no view for this script or that view is not a
		// VerticalLayout.
		View itemView = MainActivity.getInstance().getScriptListFragment().getScriptView(this);
		if (itemView == null || !(itemView instanceof VerticalLayout)) return null;
		return (VerticalLayout) itemView;
	}

	public void refreshView() {
		VerticalLayout v = getBindedLayout();
		refreshView(v);
	}

	public void refreshView(VerticalLayout rootLayout) {
		// The tag check skips views that now show a different script.
		if (rootLayout == null || rootLayout.getTag() == null || !rootLayout.getTag().equals(scriptId))
			return;
		if (rootLayout.getContext() == null) return;//已经被销毁

		//可能在主界面也可能在zdscript里
		ZDScript.recycleVerticalLayout(rootLayout, false);

		// Rows are rebuilt with the manager of the window currently showing.
		ZDScriptManager scriptManager = MainActivity.getInstance().getShowingWindow().getScriptManager();
		ArrayList<ScriptLineInfo> infoLines = createInfoViewLines(scriptManager);
		for (ScriptLineInfo info : infoLines) {
			View lineView = info.createView(rootLayout.getContext(), scriptManager);
			rootLayout.addView(lineView);
		}
	}

	public void postRefreshView(ZDScriptManager scriptManager) {
		// Nothing is posted unless the manager is in front and this script has a bound view.
		if (!scriptManager.isFront() || getBindedLayout() == null) return;

		//必须发给主线程, 因为可能在其它线程运行
		MainActivity.getInstance().getScriptListFragment().postRefreshScript(this);
	}
}
