/*
 * An AutoCompleteTextView with no filtering threshold, so suggestions are filtered and offered
 * from the first character, even when the field is empty.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 实时提示的自动完成输入框
 */
public class AlwaysShowAutoTextView extends AutoCompleteTextView {
    public AlwaysShowAutoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AlwaysShowAutoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysShowAutoTextView(Context context) {
        super(context);
    }

    //总是显示提示框。
    @Override
    public boolean enoughToFilter() {
        // Returning true tells the widget that any text length, including zero, is enough to run
        // the filter.
        return true;
    }
}
