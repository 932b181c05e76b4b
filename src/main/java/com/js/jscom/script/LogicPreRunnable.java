/*
 * Runs the branch that a logic script selected and reports the outcome on the parent. The parent
 * is marked successful first, then a listener on the branch marks it failed if the branch fails
 * and forwards the finish to the parent's own listener.
 */
package com.js.jscom.script;

import com.js.jscom.R;

public class LogicPreRunnable extends PreparedRunnable {
	RunnableScript logicSubScript;
	public LogicPreRunnable(ZDScriptManager scriptManager, RunnableScript runnableScript, RunnableScript logicSubScript) {
		super(scriptManager,runnableScript);
		this.logicSubScript = logicSubScript;
	}
	@Override
	public void runscript() {

		runnableScript.setState(ZDScript.getResString(R.string.state_success), scriptManager);
		// 监听子项动作
		logicSubScript.setRunningListener(new RunnableScript.RunningListener() {
			@Override
			public void onExecutingFinish(RunnableScript input, ZDScriptManager scriptManager) {
				if(!input.isRunSuc()) {
					runnableScript.setState(ZDScript.getResString(R.string.state_fail), LogicPreRunnable.this.scriptManager);
				}
				if (runnableScript.getRunningListener() != null) runnableScript.getRunningListener().onExecutingFinish(runnableScript, LogicPreRunnable.this.scriptManager);
			}
			@Override
			public void onPreRun(RunnableScript input) {
			}
			@Override
			public void onRunFinish(RunnableScript input, ZDScriptManager scriptManager) {
				if(input.isRunSucOrExecuting())return;
				runnableScript.setState(ZDScript.getResString(R.string.state_fail), LogicPreRunnable.this.scriptManager);
			}
		});
		// The listener is attached before the branch starts so no callback is missed.
		scriptManager.runScript(logicSubScript);
	
	}
}
