/*
 * Hands the window over to a different script list. The target name is read from the step's JSON,
 * then resolved against the current list's file and loaded when the step is prepared. The switch
 * itself happens on the UI thread when the step runs. The name is also reported as a linked file,
 * so it is packed together with the list.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.utils.MyUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 切换脚本: stops the window's list, replaces it with the list of another file and starts that.
 */
public class ChangeScript extends BasicLinkFileScript {
	private String scriptFileName;

	public ChangeScript(JSONObject obj) {
		super(obj);
		scriptFileName = obj.optString(getResString(R.string.change_to), null);
		// An empty name is stored as null, so every later check only has to test for null.
		if (TextUtils.isEmpty(scriptFileName)) {
			scriptFileName = null;
		}
	}

	@Override
	public String getParamErrorForShow() {
		if (TextUtils.isEmpty(scriptFileName)) {
			return getResString(R.string.param_changescripts_miss_script_file);
		}
		return super.getParamErrorForShow();
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
		if (scriptFileName == null) {
			setState(getResString(R.string.state_paramerror), scriptManager);
			return null;
		}
		// The name resolves against the current list's file, which may itself be an entry inside a
		// .zdpk package. A missing or unreadable file yields null here.
		final ZDScriptManager newManager = ZDScriptFactory.createZDScriptManager(
				MyUtils.getAbsolutePath(scriptManager.getScriptFile(), scriptFileName));
		if (newManager == null) {
			setState(getResString(R.string.state_file_isnt_exist), scriptManager);
			return null;
		}
		return new PreparedRunnable(scriptManager, this) {
			@Override
			public void runscript() {
				// No next-step listener is used here. Control passes to newManager, which is
				// installed and started on the UI thread.
				ChangeScript.this.setState(getResString(R.string.state_success), scriptManager);
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						scriptManager.getBrowserWindow().getScriptManager().setInUi(newManager, true);
						newManager.startRunScript();
					}
				});
			}
		};
	}

	@Override
	public ArrayList<String> getLinkedOtherFiles() {
		ArrayList<String> files = new ArrayList<String>();
		if (scriptFileName != null) {
			files.add(scriptFileName);
		}
		return files;
	}

	@Override
	public void onAddLinkedFile(ZDScriptManager scriptManager, Map<String, String> allLinkedFiles) {
		if (scriptFileName != null) {
			allLinkedFiles.put(getResString(R.string.change_to), scriptFileName);
		}
	}
}
