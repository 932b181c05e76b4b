/*
 * A LinearLayout whose touch handling can be switched off. While the flag set through
 * setIsIntercept is true, dispatchTouchEvent returns false without passing the event to this view
 * or its children.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InterceptTouchLinearLayout extends LinearLayout {
    public InterceptTouchLinearLayout(Context context) {
        super(context);
    }

    public InterceptTouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isIntercept) {
            // Returning false reports the touch as unhandled, so the parent may offer it to views
            // underneath.
            return false;
        }
        return super.dispatchTouchEvent(event);
    }


    public void setIsIntercept(boolean intercept) {
        isIntercept = intercept;
    }

    private boolean isIntercept;
}
