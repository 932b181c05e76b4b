/*
 * A RelativeLayout that catches exceptions from measuring and from touch dispatch instead of
 * letting them propagate. A failed measure falls back to default sizes and posts a new layout pass
 * 50 ms later. A failed touch dispatch is reported as consumed.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CatchExpRelativeLayout extends RelativeLayout {
    public CatchExpRelativeLayout(Context context) {
        super(context);
    }

    public CatchExpRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatchExpRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            e.printStackTrace();
            // getDefaultSize uses the spec size for AT_MOST and EXACTLY and the suggested minimum
            // for UNSPECIFIED, so a measured size is still recorded as onMeasure requires.
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
            //异常后的重新布局,有线程问题，回到主线程去布局
            postDelayed(requestLayoutRun, 50);
        }
    }

    /**
     * A single Runnable held in a field, so repeated failures post the same object.
     */
    private Runnable requestLayoutRun = new Runnable() {//解决上面重新布局的线程问题
        @Override
        public void run() {
            requestLayout();
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            // Returning true marks the event as consumed after the failure, so it is not reported
            // as unhandled.
            return true;
        }
    }
}
