/*
 * The same touch switch as InterceptTouchLinearLayout, built on CatchExpRelativeLayout. With the
 * flag on, touches bypass this layout and its children. With the flag off, dispatch goes through
 * the parent's exception catching.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 防止下层组件响应事件
 */
public class InterceptTouchRelativeLayout extends CatchExpRelativeLayout {
    public InterceptTouchRelativeLayout(Context context) {
        super(context);
    }

    public InterceptTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isIntercept) {
            // Returning false skips the catching dispatch in CatchExpRelativeLayout and reports
            // the touch as unhandled.
            return false;
        }
        return super.dispatchTouchEvent(event);
    }


    public void setIsIntercept(boolean intercept) {
        isIntercept = intercept;
    }

    private boolean isIntercept;
}
