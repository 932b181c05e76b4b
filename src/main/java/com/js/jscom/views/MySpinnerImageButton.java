/*
 * Image button that opens a MyPopSpinnerBuilder dropdown of text items, anchored to itself, on
 * each click. The items come from the custom styleable attribute at index 1 or from the setters.
 * The chosen position goes straight to the listener; the button keeps no selection and does not
 * change its image.
 */
package com.js.jscom.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.js.jscom.R;

public class MySpinnerImageButton extends ImageButton {
    private Context context;
    private CharSequence[] mData;
    DialogInterface.OnClickListener listener;
    /**
     * When true, the dropdown is placed over the button at its window position instead of below
     * it.
     */
    private boolean showWithCoordinate;

    public MySpinnerImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOnClickListener(new MySpinnerImageButton.MySpinnerButtonOnClickListener());
        initAttr(attrs);
    }

    public MySpinnerImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(new MySpinnerImageButton.MySpinnerButtonOnClickListener());
        initAttr(attrs);
    }
    /**
     * When created from code no items are read, so setItems must be called before a click shows
     * real rows.
     */
    public MySpinnerImageButton(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(new MySpinnerImageButton.MySpinnerButtonOnClickListener());
    }


    private void initAttr(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom);
        final int N= a.getIndexCount();
        for (int i=0; i<N; i++) {
            int attr = a.getIndex(i);
            switch (attr){
                // custom 样式中 dataItems 属性的下标
                case 1: mData = a.getTextArray(attr); break;
            }
        }
        a.recycle();
    }

    public void setItems(int id,  DialogInterface.OnClickListener onClickListener){
        mData = context.getResources().getStringArray(id);
        this.listener = onClickListener;
    }

    public void setItems(String[] items, android.content.DialogInterface.OnClickListener onItemClickListener){
        this.mData = items;
        this.listener = onItemClickListener;
    }

    public void setOnItemClickListener( DialogInterface.OnClickListener onItemClickListener){
        this.listener = onItemClickListener;
    }
    public void setShowWithCoordinate(boolean show) { this.showWithCoordinate = show; }
    public class MySpinnerButtonOnClickListener implements  OnClickListener {
        @Override
        public void onClick(View v) {
            // The items and listener are passed on unchanged. With no items the builder shows one
            // placeholder row, and clicking it reports position 0 to the listener.
            new MyPopSpinnerBuilder(getContext(),MySpinnerImageButton.this)
                    .setItems(mData, listener)
                    .setForceShowWithCoordinate(showWithCoordinate)
                    .create().show();
        }
    }

}
