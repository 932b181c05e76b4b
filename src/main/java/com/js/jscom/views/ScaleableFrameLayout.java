/*
 * FrameLayout that scales its own drawing and each child's drawing by one pair of factors around
 * one pivot. scale stores the values and invalidates only when something changed. drawChild and
 * onDraw each save the canvas, scale it and restore it, so the scaling never builds up between
 * children or frames.
 */
package com.js.jscom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ScaleableFrameLayout extends FrameLayout {
    private int pivotX;
    private int pivotY;
    private float scaleX;
    private float scaleY;

    public ScaleableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScaleableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleableFrameLayout(Context context) {
        super(context);
    }

    public void scale(float scaleX, float scaleY, int pivotX, int pivotY) {
        if(this.scaleX==scaleX&&this.scaleY==scaleY&&this.pivotX==pivotX&&this.pivotY==pivotY) return;
        this.scaleX=scaleX;
        this.scaleY=scaleY;
        this.pivotX=pivotX;
        this.pivotY=pivotY;
        invalidate();
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // In the layout editor preview, children are drawn unscaled, since without a scale call
        // the factors stay at their initial 0.
        if(isInEditMode()) return super.drawChild(canvas,child,drawingTime);
        else{
            // Saving before each child means the next child starts from the unscaled canvas.
            int layer=canvas.save();
            canvas.scale(scaleX,scaleY,pivotX,pivotY);
            boolean ret=super.drawChild(canvas,child,drawingTime);
            canvas.restoreToCount(layer);
            return ret;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Restored afterwards, so drawChild does not scale the children a second time.
        int layer=canvas.save();
        canvas.scale(scaleX,scaleY,pivotX,pivotY);
        super.onDraw(canvas);
        canvas.restoreToCount(layer);
    }
}
