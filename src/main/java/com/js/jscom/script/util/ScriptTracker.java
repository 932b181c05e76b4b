package com.js.jscom.script.util;

import com.js.jscom.script.RunnableScript;

/**
 * Stand-in for the analytics service that timed script steps; that service is not rebuilt, so
 * nothing is sent. Called on script threads; never throws.
 */
public class ScriptTracker {

	/** ms spent in prepareRun. */
	public static void trackScriptPreRunCustom(RunnableScript script, long timeConsuming) {
	}

	/** ms spent in the synchronous part of a step. */
	public static void trackScriptRunCustom(RunnableScript script, long timeConsuming) {
	}
}
