/*
 * A vertical list of numbered text inputs followed by an add button. Input lines are always
 * inserted before the button, which init adds first, so the button stays the last child.
 * changeInputListSize grows or shrinks the run of lines at its end, and each line's delete button
 * removes that line. Both paths then renumber every line, and each EditText's tag carries its
 * current label text.
 */
package com.js.jscom.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.App;
import com.js.jscom.R;

public class InputListLinearLayout extends LinearLayout {
    public InputListLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public InputListLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        TextView tv = new TextView(context);//生成添加一项的按钮
        // setCompoundDrawables, unlike the intrinsic-bounds variant, draws nothing without bounds,
        // so they are set explicitly.
        Drawable d = context.getResources().getDrawable(R.drawable.icon_add);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        tv.setCompoundDrawables(d, null, null, null);
        tv.setCompoundDrawablePadding((int) App.convertDpi(10));
        tv.setBackgroundResource(R.drawable.common_border_on_blackbg);
        tv.setTextSize(16);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_white));
        // Padding is 20 dp horizontally and 5 dp vertically.
        int p = (int) App.convertDpi(5);
        tv.setPadding(4 * p, p, 4 * p, p);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.add_a_input);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addAInputList();
            }
        });
        addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The layout starts with one input line.
        addAInputList();//默认生成一个
    }

    public void addAInputList() {
        // The child count equals the number of lines plus one, so asking for that size adds
        // exactly one line: a button and 2 lines give 3 children, and size 3 adds a third line.
        changeInputListSize(getChildCount());
    }

    /**
     * 输入size个输入项
     */
    public void changeInputListSize(int size) {
        // lineCount is the number of input lines, excluding the trailing add button.
        int lineCount = getChildCount() - 1;
        if (lineCount == size) {
            return;
        } else if (lineCount < size) {
            // Each pass inserts at index lineCount, just before the button, and recounts from the
            // children, so growing from 1 to 3 inserts at index 1 and then at index 2.
            for (; lineCount < size; lineCount = getChildCount() - 1) {
                addView(new InputListLine(getContext()), lineCount);
            }
        } else {
            // Removes the line just before the button until only size lines remain; size 0 leaves
            // only the button.
            for (; lineCount > size; lineCount = getChildCount() - 1) {
                removeViewAt(lineCount - 1);
            }
        }
        // Renumbering runs after both growing and shrinking, so labels stay 1 to n.
        refreshAllChild();
    }

    public void removeInputListLine(InputListLine line) {
        removeView(line);
        // Removing a middle line shifts the later ones up, and renumbering makes their labels
        // match their new positions.
        refreshAllChild();
    }

    /**
     * 刷新所有子输入项的文本编号
     */
    private void refreshAllChild() {
        int c = getChildCount();
        for (int i = 0; i < c; i++) {
            View v = getChildAt(i);
            // The type check skips the add button.
            if (v instanceof InputListLine) {
                ((InputListLine) v).refreshTv();
            }
        }
    }

    public class InputListLine extends LinearLayout implements OnClickListener {
        TextView tv;
        EditText et;

        public InputListLine(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            tv = new TextView(context);
            tv.setTextColor(ContextCompat.getColor(context, R.color.text_white));
            addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            et = new EditText(context);
            et.setBackgroundResource(android.R.drawable.editbox_background);
            et.setTextColor(ContextCompat.getColor(context, R.color.window_background));
            addView(et, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton ibtn = new ImageButton(context);
            ibtn.setImageResource(R.drawable.icon_delete);
            ibtn.setBackgroundResource(R.drawable.btn_bg_blackbg);
            ibtn.setOnClickListener(this);
            addView(ibtn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private int getIndexOfParent() {
            // The position among the parent's children, or 0 when detached; because lines come
            // before the button, index 0 is labelled 1.
            return getParent() == null ? 0 : ((ViewGroup) getParent()).indexOfChild(this);
        }

        public void refreshTv() {
            tv.setText(getContext().getString(R.string.input) + (getIndexOfParent() + 1));
            // The tag is the label text itself, so it changes whenever the line is renumbered.
            et.setTag(tv.getText().toString());
        }


        @Override
        public void onClick(View v) {
            // Calls the enclosing layout's method, which this inner class can reach.
            removeInputListLine(this);
        }
    }
}
