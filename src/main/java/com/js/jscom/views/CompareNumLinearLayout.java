/*
 * A LinearLayout that joins the values of its direct children into one string.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.js.jscom.script.ZDScriptFactory;

public class CompareNumLinearLayout extends LinearLayout {
    public CompareNumLinearLayout(Context context) {
        super(context);
    }

    public CompareNumLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getValue() {
        StringBuilder builder = new StringBuilder();
        int c = getChildCount();
        for (int i = 0; i < c; i++) {
            // Children are read in order and null values are skipped: values "1", null and "2"
            // give "12", and a layout with no children gives an empty string.
            Object obj = ZDScriptFactory.getViewValue(getChildAt(i));
            if (obj != null) builder.append(obj);
        }
        return builder.toString();
    }
}
