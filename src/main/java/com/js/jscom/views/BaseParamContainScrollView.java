/*
 * A ScrollView whose measured height is capped at one third of the screen height, so tall content
 * scrolls inside it instead of pushing the rest of the layout down.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 高度不超过屏幕的1/3
 */
public class BaseParamContainScrollView extends ScrollView {
    public BaseParamContainScrollView(Context context) {
        super(context);
    }

    public BaseParamContainScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseParamContainScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After normal measurement the height is clamped: on a 1920-pixel screen, content
        // measuring 900 is cut to 640, while 300 stays 300.
        setMeasuredDimension(getMeasuredWidth(), Math.min(getMeasuredHeight(), getContext().getResources().getDisplayMetrics().heightPixels / 3));
    }
}
