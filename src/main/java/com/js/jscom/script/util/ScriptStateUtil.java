package com.js.jscom.script.util;

import com.js.jscom.R;
import com.js.jscom.script.ZDScript;

/**
 * Sorts the display state of a script into a kind. States may carry a suffix ("_2", ":text",
 * "50%"), so they are matched by prefix; any other text is a failure.
 */
public class ScriptStateUtil {

	public enum ScriptState {
		Waiting, WaitingDelay, Executing, Success, Fail
	}

	/** Null for a null or empty state (not run). */
	public static ScriptState getStateEnum(String state) {
		if (state == null || state.length() == 0) {
			return null;
		}
		// the delay state is tested first, as it may start like the waiting state
		if (state.startsWith(ZDScript.getResString(R.string.state_wait_timedelay))) {
			return ScriptState.WaitingDelay;
		}
		if (state.startsWith(ZDScript.getResString(R.string.state_waiting))) {
			return ScriptState.Waiting;
		}
		if (state.startsWith(ZDScript.getResString(R.string.state_executing))) {
			return ScriptState.Executing;
		}
		// Any other non-empty text counts as Fail, so a new state text that should not fail needs
		// its own prefix test here.
		if (state.startsWith(ZDScript.getResString(R.string.state_success))) {
			return ScriptState.Success;
		}
		return ScriptState.Fail;
	}
}
