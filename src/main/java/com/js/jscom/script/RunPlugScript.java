/*
 * Runs a plugin file named in the script, resolved relative to the current script file, in one of
 * two ways chosen by its extension. Files ending in ".zdjs" go through JSPlugExecutor; any other
 * file is evaluated as BeanShell source with a fixed import header and bound variables. For a JS
 * plugin, a fresh PlugScriptManager queues the scripts the executor hands over and runs them one
 * at a time. While it lives, it replaces the parent manager's play-state listener so stop, pause
 * and resume reach the plugin. When the executor reports finish, the plugin manager stops and
 * restores that listener, the state is set, and the parent continues with runNextScript.
 */
package com.js.jscom.script;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import bsh.Interpreter;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.plug.JSPlugExecutor;
import com.js.jscom.plug.ScriptManagerBridge;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.views.PlugSelectEditScriptFragment;
import com.js.jscom.window.WebCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunPlugScript extends BasicLinkFileScript {
	public RunPlugScript(String fileName) {
		super(null);
		this.fileName = fileName;
	}

	private String fileName;
	private String info;
	/**
	 * Plugin arguments read from the JSON, written back by toStringContentWithOutLinked and passed
	 * to the JS executor.
	 */
	private ArrayList<String> args = new ArrayList<String>();
	/**
	 * Static, so shared by all instances: maps a plugin hash to the time, in milliseconds, it was
	 * last validated successfully.
	 */
	private static HashMap<String, Long> validPlugs = new HashMap<String, Long>();
	private static final long validTimeDiv = 1000 * 60 * 60;

	public RunPlugScript(JSONObject obj) {
		super(obj);
		fileName = obj.optString(getResString(R.string.type_run_plugin), null);
		JSONArray argArray = obj.optJSONArray(getResString(R.string.plug_args));
		if (argArray != null) {
			for (int i = 0; i < argArray.length(); i++) {
				// An element that cannot be read as a string is skipped silently, so args can end
				// up shorter than the JSON array.
				try {
					args.add(argArray.getString(i));
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public String getParamErrorForShow() {
		if (TextUtils.isEmpty(fileName)) {
			return getResString(R.string.param_runplug_miss_script_file);
		}
		return super.getParamErrorForShow();
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptManager) {
		if (fileName == null || fileName.length() == 0) {
			setState(getResString(R.string.state_paramerror), zdScriptManager);
			return null;
		}


		// readFile yields null when the resolved file cannot be read, which is handled just below.
		final String file = ZDScriptFactory.readFile(MyUtils
				.getAbsolutePath(zdScriptManager.getScriptFile(), fileName));

		if (file == null) {
			setState(getResString(R.string.state_read_file_error),
					zdScriptManager);
			return null;
		}
		return new PreparedRunnable(zdScriptManager, this) {
			@Override
			public void runscript() {
				// Both Error and Exception are caught so that a faulty plugin only marks the
				// exception state and the outer queue still advances.
				try {
					// The extension test is case-sensitive, so only a lowercase ".zdjs" suffix
					// selects the JS executor.
					if (fileName.endsWith(".zdjs")) {
						runJSPlug(zdScriptManager, file);
					} else {
						runOldPlug(zdScriptManager, file,
								getRunNextListener());
					}
				} catch (Error e) {
					e.printStackTrace();
					RunPlugScript.this.setState(getResString(R.string.state_runplug_exception),
							zdScriptManager);
					zdScriptManager.runNextScript();
				} catch (Exception e) {
					e.printStackTrace();
					RunPlugScript.this.setState(getResString(R.string.state_runplug_exception),
							zdScriptManager);
					zdScriptManager.runNextScript();
				}

			}
		};
	}



	private static final String bshImports = "import com.js.jscom.script.*;\n"
			+ "import com.js.jscom.window.*;\n"
			+ "import com.js.jscom.utils.*;\n"
			+ "import com.js.jscom.*;\n"
			+ "import com.js.jscom.plug.*;\n"
			+ "import com.js.jscom.window.WebCore.LoadListener;\n"
			+ "import java.io.*;\n"
			+ "import java.util.*;\n"
			+ "import org.json.*;\n"
			+ "import org.jsoup.nodes.*;\n"
			+ "import org.jsoup.nodes.Node;\n" + "import bsh.*;\n";

	public void runOldPlug(ZDScriptManager zdScriptManager, String content,
			WebCore.LoadListener listener) {
		setState(getResString(R.string.state_executing), zdScriptManager);
		runOldPlugImpl(zdScriptManager, content, listener);
	}

	private void runOldPlugImpl(ZDScriptManager zdScriptManager, String content,
			WebCore.LoadListener listener) {
		try {
			Interpreter i = new Interpreter();
			// These bindings are the names plugin source can use; the listener is bound under both
			// spellings so either spelling in a plugin resolves.
			i.set("zdWindow", zdScriptManager.getBrowserWindow());
			i.set("scriptManager", new ScriptManagerBridge(zdScriptManager));
			i.set("runningScript", this);
			i.set("nextListerner", listener);
			i.set("nextListener", listener);
			// The import header is prepended, so plugin code can use those packages without its
			// own imports.
			Object eval = i.eval(bshImports + content);
			// Only a Boolean false result advances the queue here. A null, non-Boolean or true
			// result returns without calling runNextScript, leaving continuation to the plugin
			// code, for instance through the bound listener. A plugin whose last expression is
			// false therefore moves on at once.
			if (eval == null || !(eval instanceof Boolean)) {
				return;
			} else if (!(Boolean) eval) {
				zdScriptManager.runNextScript();
				return;
			}
		} catch (Error ev) {
			ev.printStackTrace();
			setState(getResString(R.string.state_runplug_exception), zdScriptManager);
			zdScriptManager.runNextScript();
		} catch (Exception e) {
			e.printStackTrace();
			setState(getResString(R.string.state_runplug_exception), zdScriptManager);
			zdScriptManager.runNextScript();
		}
	}

	@Override
	public ArrayList<String> getLinkedOtherFiles() {
		ArrayList<String> arr = new ArrayList<String>();
		if (!TextUtils.isEmpty(fileName)) {
			arr.add(fileName);
		}
		return arr;
	}

	@Override
	public void onAddLinkedFile(ZDScriptManager zdScriptManager,
			Map<String, String> allLinkedFiles) {
		if (TextUtils.isEmpty(fileName)) {
			return;
		}
		allLinkedFiles.put(getResString(R.string.type_run_plugin), fileName);
	}

	@Override
	public boolean onShouldCreateTypeInfo() {
		// False suppresses the generic type-info line; this class adds its own lines below.
		return false;
	};

	@Override
	public void onCreateInfoLinesWithOutLinked(ZDScriptManager manager,
			ArrayList<ScriptLineInfo> datas) {
		// Arguments are joined with single spaces and trimmed. For example, ["a", "b"] shows "a
		// b", and a list of only empty strings adds no line.
		if (args.size() > 0) {
			StringBuilder build = new StringBuilder();
			for (int i = 0; i < args.size(); i++) {
				build.append(args.get(i));
				if (i < args.size() - 1) {
					build.append(" ");
				}
			}
			String argsStr = build.toString().trim();
			if (argsStr.length() > 0) {
				datas.add(new ScriptLineInfo(
						getResString(R.string.plug_args), argsStr));
			}
		}

		if (manager != null) {
			// The usage text is read once from the plugin file's annotation and cached in info. An
			// empty comment resets info to null so the next call tries again, and a read failure
			// just omits the line.
			if (!TextUtils.isEmpty(info)) {
				datas.add(new ScriptLineInfo(
						getResString(R.string.Commons_HowToUse), info));
			} else {
				try {
					String comment = PlugSelectEditScriptFragment.getAnnotation(MyUtils.getAbsolutePath(
							manager.getScriptFile(), fileName)).comment;
					if (!TextUtils.isEmpty(comment)) {
						info = comment;
						datas.add(new ScriptLineInfo(
								getResString(R.string.Commons_HowToUse), info));
					} else {
						info = null;
					}
				} catch (Exception e) {
				}
			}
		}

		// Shows which nested script the plugin is currently running, as set through
		// setRunningInPlugScript.
		if (runningInPlugScript != null) {
			datas.add(new ScriptLineInfo(getResString(R.string.state_executing)
					+ ":", runningInPlugScript));
		}
	}

	@Override
	public void toStringContentWithOutLinked(JSONObjectFixed obj) {
		super.toStringContentWithOutLinked(obj);
		// Only ".zdjs" plugins record a minimum app version; args are saved only when non-empty.
		if (fileName != null && fileName.endsWith(".zdjs")) {
			obj.put(getResString(R.string.script_min_app_version_android),
					88);
		}
		if (args.size() > 0) {
			obj.put(getResString(R.string.plug_args), new JSONArray(args));
		}
	}

	/**
	 * Initializes the JS executor in the background, then runs the plugin. On success it records
	 * the plugin hash with the current time. On a failure with a positive code it marks the step
	 * failed and advances; on any other code it runs the plugin anyway.
	 */
	public class PlugValidateTask extends RestTask<Boolean> {
		final String plugMd5;
		final ZDScriptManager zdScriptManager;
		final String sourceCode;

		public PlugValidateTask(Context context, String url, String plugMd5,
				ZDScriptManager zdScriptManager, String sourceCode) {
			super(context, url);
			this.plugMd5 = plugMd5;
			this.zdScriptManager = zdScriptManager;
			this.sourceCode = sourceCode;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			JSPlugExecutor.initOnceBlock();
			return null;
		}

		@Override
		public void onPostExecuteSuc(Boolean result) {
			validPlugs.put(plugMd5, System.currentTimeMillis());
			runJSPlugImpl(zdScriptManager, sourceCode);
		}

		@Override
		public void onPostExecuteFail(int code, String msg) {
			super.onPostExecuteFail(code, msg);
			if (code > 0) {
				RunPlugScript.this.setState(getResString(R.string.state_fail) + ":" + msg,
						zdScriptManager);
				zdScriptManager.runNextScript();
			} else {
				runJSPlugImpl(zdScriptManager, sourceCode);
			}
		}

	}

	@$QVMProtect
	public void runJSPlug(ZDScriptManager zdScriptManager, String content) {
		// The executor is initialized before any plugin code runs.
		JSPlugExecutor.initOnceBlock();
		setState(getResString(R.string.state_executing), zdScriptManager);
		runJSPlugImpl(zdScriptManager, content);
	}

	public void runJSPlugImpl(final ZDScriptManager zdScriptManager,
			String content) {
		// Math.min keeps substring valid for content shorter than 100 characters.
		Log.i("ZDScriptFactory", "runJSPlugImpl: zdjs content length=" + content.length()
				+ " first100=" + content.substring(0, Math.min(100, content.length())));
		setState(getResString(R.string.state_executing), zdScriptManager);
		// A new manager is made per run. Its constructor takes over the parent's play-state
		// listener and leaves it waiting for the first script.
		final PlugScriptManager plugScriptManager = new PlugScriptManager(
				zdScriptManager);
		plugScriptManager.plugExecutor = JSPlugExecutor.runPlug(this,
				zdScriptManager.getBrowserWindow(), content, args,
				new JSPlugExecutor.RunPlugCallback() {
					@Override
					public void onRunPlugFinish(String msgForShow) {
						// Stopping first restores the parent's play-state listener and clears the
						// running-script line before the parent advances.
						plugScriptManager.stopRunning();
						RunPlugScript.this.setState(msgForShow, zdScriptManager);
						RunningListener listener = getRunningListener();
						if (listener != null) {
							listener.onExecutingFinish(RunPlugScript.this,
									zdScriptManager);
						}
						zdScriptManager.runNextScript();
					}

					@Override
					public void onUpdateState(String state) {
						// Intermediate progress from the plugin is shown as the executing state
						// with the plugin's text appended.
						RunPlugScript.this.setState(getResString(R.string.state_executing) + ":"
								+ state, zdScriptManager);
					}

					@Override
					public void doRunScript(RunnableScript runingScript) {
						// Scripts the plugin asks to run are queued on the plugin manager, not on
						// the parent.
						plugScriptManager.addToRun(runingScript);
					}
				});
	}

	private RunnableScript runningInPlugScript;

	public void setRunningInPlugScript(RunnableScript runingScript,
			ZDScriptManager zdScriptManager) {
		runningInPlugScript = runingScript;
		postRefreshView(zdScriptManager);
	}

	public class PlugScriptManager extends ZDScriptManager {

		private ZDScriptManager windowScriptManager;

		public PlugScriptManager(final ZDScriptManager parentManager) {
			super(parentManager.getBrowserWindow());
			// The window's manager at creation time is the one whose views are refreshed when the
			// running-script line changes.
			windowScriptManager = parentManager.getBrowserWindow().getScriptManager();
			// A non-negative timeValue on the plugin step overrides the timing; otherwise the
			// parent's time unit and value are inherited.
			if (RunPlugScript.this.timeValue >= 0) {
				getBaseParam().setTimeUnit(RunPlugScript.this.timeUnit);
				getBaseParam().setTimeValue(RunPlugScript.this.timeValue);
			} else {
				getBaseParam().setTimeUnit(parentManager.getBaseParam().timeUnit);
				getBaseParam().setTimeValue(
						parentManager.getBaseParam().timeValue);
			}

			parent = parentManager;
			// The original listener is saved so every callback can forward to it and stopRunning
			// can put it back.
			originPlayStateListener = parentManager.getPlayStateListener();
			parentManager.setPlayStateListener(new PlayStateListener() {
				@Override
				public void onStop(ZDScriptManager zdScriptManager) {
					stopRunning();
					if (plugExecutor != null) {
						plugExecutor.recycle();
					}
					if (originPlayStateListener != null) {
						originPlayStateListener.onStop(zdScriptManager);
					}
				}

				@Override
				public void onStart(ZDScriptManager zdScriptManager) {
					if (originPlayStateListener != null) {
						originPlayStateListener.onStart(zdScriptManager);
					}
				}

				@Override
				public void onPause(ZDScriptManager zdScriptManager) {
					pause();
					if (originPlayStateListener != null) {
						originPlayStateListener.onPause(zdScriptManager);
					}
				}

				@Override
				public void onResume(ZDScriptManager zdScriptManager) {
					resume();
					if (originPlayStateListener != null) {
						originPlayStateListener.onResume(zdScriptManager);
					}
				}

				@Override
				public boolean shouldInterceptRunNextOnResume(
						ZDScriptManager zdScriptManager) {
					// Returning true stops the parent from advancing on resume; the plugin manager
					// resumes its own queue instead.
					return true;
				}
			});
			setRunningInPlugScript(null, windowScriptManager);
			// With the index at 0 and an empty queue, this runNextScript call only sets
			// waitingNextScript.
			preRunningScriptIndex = 0;
			runNextScript();
		}

		private PlayStateListener originPlayStateListener;

		private ZDScriptManager parent;

		@Override
		public boolean isFront() {
			return false;
		};

		@Override
		public void runNextScript() {
			// Traced case: size 0 and index 0 set the flag. addToRun then adds one script (size
			// 1), clears the flag and calls again, so super.runNextScript runs it.
			if (preRunningScriptIndex < size()) {
				super.runNextScript();
			} else {
				waitingNextScript = true;
			}
		}

		private boolean waitingNextScript = false;

		@Override
		public void stopRunning() {
			super.stopRunning();
			// Clearing drops any queued scripts so nothing runs after the plugin has finished or
			// been stopped.
			clear();
			parent.setPlayStateListener(originPlayStateListener);
			setRunningInPlugScript(null, windowScriptManager);
		}

		JSPlugExecutor plugExecutor;

		public void addToRun(RunnableScript script) {
			add(script);
			script.setOnStateChangeListener(new OnStateChangeListener() {

				@Override
				public void onChange(RunnableScript script, String state,
						ZDScriptManager zdScriptManager) {
					// Any state change of a nested script refreshes the views of whatever manager
					// the window shows at that moment.
					RunPlugScript.this.postRefreshView(getBrowserWindow().getScriptManager());
				}
			});

			// Restarts the queue only if it had run dry; otherwise the running script's normal
			// progression picks the new one up.
			if (waitingNextScript) {
				waitingNextScript = false;
				runNextScript();
			}
		}

		@Override
		public boolean runScript(RunnableScript script) {
			// Records the nested script before running it so the info lines show it while it
			// executes.
			setRunningInPlugScript(script, windowScriptManager);
			return super.runScript(script);
		};
	}
}
