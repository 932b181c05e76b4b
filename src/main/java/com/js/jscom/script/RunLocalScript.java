/*
 * Runs another script file, resolved relative to the current script's file, as a nested script
 * inside the current run. prepareRun loads that file into a child ZDScriptManager and returns one
 * of two runnables, chosen by whether the calling manager is a plugin-run manager. Both runnables
 * wait 100 ms, put the child manager into the browser window and start it. When the child
 * finishes, they put the earlier manager back, refresh its views and post runNextScript on the
 * parent's handler so the outer script continues. Only the executing variant reports the executing
 * state and notifies the running listener.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.R;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.BrowserWindow;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class RunLocalScript extends BasicLinkFileScript {
	private String scriptFileName;

	public RunLocalScript(String fileName) {
		super(null);
		scriptFileName = fileName;
	}

	public RunLocalScript(JSONObject obj) {
		super(obj);
		// Reads the file name stored under the local_scripts resource key, the same key
		// onAddLinkedFile writes; an empty value becomes null.
		scriptFileName = obj.optString(getResString(R.string.local_scripts),
				null);
		if (TextUtils.isEmpty(scriptFileName)) {
			scriptFileName = null;
		}
	}

	@Override
	public String getParamErrorForShow() {
		if (TextUtils.isEmpty(scriptFileName)) {
			return getResString(R.string.param_runlocalscripts_miss_script_file);
		}
		return super.getParamErrorForShow();
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptManager) {

		// Returning null after setting the param-error state tells the caller that nothing will
		// run for this step.
		if (scriptFileName == null || scriptFileName.length() == 0) {
			setState(getResString(R.string.state_paramerror), zdScriptManager);
			return null;
		}

		// The path is resolved against the parent script's own file, so relative names work; a
		// null manager means the file could not be read or loaded.
		final ZDScriptManager localScriptManager = ZDScriptFactory
				.createZDScriptManager(MyUtils.getAbsolutePath(
						zdScriptManager.getScriptFile(), scriptFileName));

		if (localScriptManager == null) {
			setState(getResString(R.string.state_read_file_error),
					zdScriptManager);
			return null;
		}

		// Inside a plugin run, the step must report its own executing and finished state to the
		// plugin's listener. Otherwise it is simply marked successful before the child starts.
		if (zdScriptManager instanceof RunPlugScript.PlugScriptManager) {
			return new ExecutingPlugRunnable(zdScriptManager, this, zdScriptManager,
					localScriptManager);
		} else {
			return new CompletedPlugRunnable(zdScriptManager, this, zdScriptManager,
					localScriptManager);
		}
	}

	@Override
	public ArrayList<String> getLinkedOtherFiles() {
		ArrayList<String> datas = new ArrayList<String>();
		if (!TextUtils.isEmpty(scriptFileName)) {
			datas.add(scriptFileName);
		}
		return datas;
	}

	@Override
	public void onAddLinkedFile(ZDScriptManager zdScriptManager,
			Map<String, String> allLinkedFiles) {
		if (TextUtils.isEmpty(scriptFileName)) {
			return;
		}
		allLinkedFiles.put(getResString(R.string.local_scripts), scriptFileName);
	}

	public class ExecutingPlugRunnable extends PreparedRunnable {
		final ZDScriptManager parentManager;
		final ZDScriptManager childManager;

		public ExecutingPlugRunnable(final ZDScriptManager scriptManager, RunnableScript runningScript,
									 final ZDScriptManager runLocalParentManager,
									 final ZDScriptManager childManager) {
			super(scriptManager, runningScript);
			this.parentManager = runLocalParentManager;
			this.childManager = childManager;
		}

		@Override
		public void runscript() {
			RunLocalScript.this.setState(getResString(R.string.state_executing), parentManager);
			parentManager.getRunScriptHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final BrowserWindow browserWindow = parentManager.getBrowserWindow();
					// Captures whatever manager the window currently shows, which need not be
					// parentManager, so the same view is restored when the child ends.
					final ZDScriptManager previousManager = browserWindow.getScriptManager();
					browserWindow.setScriptManager(childManager);
					childManager.setOnFinishListener(new ZDScriptManager.OnFinishListener() {

						@Override
						public void onFinish() {
							browserWindow.setScriptManager(previousManager);
							previousManager.refreshBaseParamView();
							previousManager.refreshScriptListView(true);
							RunLocalScript.this.setState(getResString(R.string.state_success), parentManager);
							RunningListener listener = RunLocalScript.this.getRunningListener();
							listener.onExecutingFinish(RunLocalScript.this, parentManager);
							// Posting instead of calling runNextScript directly lets the finish
							// callback and view refreshes return before the parent advances.
							parentManager.getRunScriptHandler().post(new Runnable() {

								@Override
								public void run() {
									parentManager.runNextScript();
								}
							});

						}
					});
					childManager.startRunScript();
				}
			}, 100);
		}
	}

	public class CompletedPlugRunnable extends PreparedRunnable {
		final ZDScriptManager parentManager;
		final ZDScriptManager childManager;

		public CompletedPlugRunnable(final ZDScriptManager scriptManager, RunnableScript runningScript,
									 final ZDScriptManager runLocalParentManager,
									 final ZDScriptManager childManager) {
			super(scriptManager, runningScript);
			this.parentManager = runLocalParentManager;
			this.childManager = childManager;
		}

		@Override
		public void runscript() {
			// Success is set immediately, before the child has run; no state is reported when the
			// child ends.
			RunLocalScript.this.setState(getResString(R.string.state_success), parentManager);
			parentManager.getRunScriptHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final BrowserWindow browserWindow = parentManager.getBrowserWindow();
					browserWindow.setScriptManager(childManager);
					// Here the manager restored on finish is always parentManager itself, not what
					// the window showed before.
					final ZDScriptManager previousManager = parentManager;
					childManager.setOnFinishListener(new ZDScriptManager.OnFinishListener() {

						@Override
						public void onFinish() {
							browserWindow.setScriptManager(previousManager);
							previousManager.refreshBaseParamView();
							previousManager.refreshScriptListView(true);
							previousManager.getRunScriptHandler().post(new Runnable() {

								@Override
								public void run() {
									previousManager.runNextScript();
								}
							});

						}
					});
					childManager.startRunScript();
				}
			}, 100);
		}
	}
}
