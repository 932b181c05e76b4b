/*
 * A LinearLayout fixed to vertical orientation when built from a context.
 */
package com.js.jscom.model;

import android.content.Context;
import android.widget.LinearLayout;

public class VerticalLayout extends LinearLayout {

	public VerticalLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}
}
