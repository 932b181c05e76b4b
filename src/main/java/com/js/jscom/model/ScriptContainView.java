/*
 * Shows either a placeholder text or the info view of the script it holds, and lets a form read
 * and restore that script as a value. Setting a script replaces every child view; getViewValue
 * yields the script's string form and setViewValue rebuilds a script from a string through the
 * factory.
 */
package com.js.jscom.model;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptFactory;

public class ScriptContainView extends FrameLayout implements ZDScriptFactory.ValueView {

	private ZDScript script;
	public static final int ScriptContainViewId = android.R.id.content;

	public void setScript(ZDScript zdscript) {
		script = zdscript;
		removeAllViews();
		addView(createScriptView());
	}

	/**
	 * Keeps the script but leaves the container with no children.
	 */
	public void setScriptNoView(ZDScript zdscript) {
		script = zdscript;
		removeAllViews();
	}

	public ScriptContainView(Context context) {
		super(context);
		init();
	}

	public ScriptContainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ScriptContainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Takes the platform content id. init runs before any script is set, so the placeholder is
		// always the first child.
		setId(ScriptContainViewId);
		addView(createScriptView());
		setBackgroundResource(R.drawable.common_border_on_blackbg);
	}

	private View createScriptView() {
		ZDScript curscript = getScript();
		if (curscript == null) {
			TextView tv = new TextView(getContext());
			tv.setText(R.string.click_to_script_could);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(14);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return tv;
		} else {
			// Needs MainActivity's instance to have a showing window, whose script manager the
			// info view is built with.
			return curscript.creatInfoView(getContext(), MainActivity
					.getInstance().getShowingWindow().getScriptManager());
		}
	}

	public ZDScript getScript() {
		return script;
	}

	@Override
	public Object getViewValue() {
		if (script != null) {
			return script.toString();
		}
		return null;
	}

	@Override
	public void setViewValue(Object value) {
		// Concatenation turns a null value into the text "null" before it reaches the factory.
		setScript(ZDScriptFactory.createScript("" + value));
	}
}
