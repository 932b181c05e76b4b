/*
 * RelativeLayout that reports every size change to one optional listener after the base class has
 * handled it. Setting a new listener replaces the old one, and null turns reporting off.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeLayout extends RelativeLayout {

    private OnResizeListener mListener;

    public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeLayout(Context context) {
        super(context);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(mListener != null){
            mListener.onResize(w, h, oldw, oldh);
        }
    }

    public void setOnResizeListener(OnResizeListener l){
        mListener = l;
    }

    /**
     * Receives the new and the previous width and height in pixels.
     */
    public interface OnResizeListener{
        void onResize(int w, int h, int oldw, int oldh);
    }
}
