/*
 * Button that, when clicked, shows a popup below itself holding a text message. The message comes
 * from the custom styleable attribute at index 2 in XML, or from setInfo. It is read each time a
 * popup is built, so a later setInfo call shows on the next click.
 */
package com.js.jscom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.R;

public class MyShowInfoButton extends Button  {
    private Context context;
    private String info;

    public MyShowInfoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOnClickListener(new MyClickListener());
        initAttr(attrs);
    }

    public MyShowInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(new MyClickListener());
        initAttr(attrs);
    }

    /**
     * Only index 2 of the custom styleable is read and the other attributes in it are ignored
     * here; the TypedArray is recycled after the loop.
     */
    private void initAttr(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom);
        final int N= a.getIndexCount();
        for (int i=0; i<N; i++) {
            int attr = a.getIndex(i);
            switch (attr){
                // custom 样式中 info 属性的下标
                case 2:
                    info = a.getString(attr);break;
            }
        }
        a.recycle();
    }
    
    /**
     * When the button is created from code no attributes are read, so info stays null until
     * setInfo is called.
     */
    public MyShowInfoButton(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(new MyClickListener());
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public class MyClickListener implements  OnClickListener{
        @Override
        public void onClick(View v) {
            // Each click builds a new popup that takes the current info text.
            MySpinnerDropDownItems mySpinnerDropDownItems = new MySpinnerDropDownItems(context);
            if(mySpinnerDropDownItems.isShowing()) return ;
            mySpinnerDropDownItems.show();
        }
    }
    public class MySpinnerDropDownItems extends PopupWindow {


        public void show(){
            showAsDropDown(MyShowInfoButton.this);
        }
        public MySpinnerDropDownItems(Context context) {
            super(context);
            TextView textView = new TextView(context);
            textView.setTextColor(ContextCompat.getColor(context,R.color.text_white));
            textView.setText(info);
            textView.setTextSize(14);
            // Applies 10 dp of padding on every side, converted with the display density.
            int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(padding,padding, padding, padding);
            // The popup is two thirds of the screen width, so 720 px on a screen 1080 px wide, and
            // as tall as the text needs.
            setWidth(context.getResources().getDisplayMetrics().widthPixels*2/3);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setContentView(textView);
            setFocusable(true);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popwindow_bg));

        }

    }

}
