/*
 * A LinearLayout that carries a line description and a layout type number in public fields;
 * nothing here reads or sets them.
 */
package com.js.jscom.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScriptLineInfoLayout extends LinearLayout {
	public ScriptLineInfo scriptLineInfo;
	public int layoutType;

	public ScriptLineInfoLayout(Context context) {
		super(context);
	}

	public ScriptLineInfoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScriptLineInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
