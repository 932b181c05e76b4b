/*
 * Provides a vertical, editable list of rows, with an "add" button that is always the last child.
 * Subclasses build each row's content in onCreateNewItem. addAItem wraps that content in a
 * horizontal row with a delete button and inserts the row just above the add button. getAllItems
 * reads the contents back and relies on every child except the last being such a row wrapper. One
 * row is created during construction.
 */
package com.js.jscom.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.App;
import com.js.jscom.R;

import java.util.ArrayList;

public abstract class UserItemViewList extends LinearLayout {

    /**
     * A width of 0 with weight 1 lets each row's content take all the width the delete button
     * leaves.
     */
    LayoutParams param = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    public UserItemViewList(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        TextView addButton = new TextView(context);
        addButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_add, 0,0,0);
        addButton.setCompoundDrawablePadding((int) App.convertDpi(10));
        addButton.setBackgroundResource(R.drawable.common_border_on_blackbg);
        addButton.setTextSize(16);
        addButton.setTextColor(ContextCompat.getColor(context, R.color.text_white));
        int padding = (int) App.convertDpi(5);
        addButton.setPadding(padding * 4, padding, padding * 4, padding);
        addButton.setGravity(Gravity.CENTER);
        addButton.setText(R.string.Commons_Add);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click adds one new row above the add button; if onCreateNewItem returns
                // null, nothing is added.
                addAItem(onCreateNewItem());
            }
        });
        // This is the first call to onCreateNewItem, and it happens inside the constructor, so an
        // override runs before the subclass's own field initializers have run. The add button is
        // not attached yet, so the insert index in addAItem is -1 at this point, which appends the
        // row; the button is then added after it.
        addAItem(onCreateNewItem());
        addView(addButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }


    public void addAItem(View view) {
        if (view == null) {
            return;
        }
        // Each row wrapper holds exactly two children, the content at index 0 and the delete
        // button, and getAllItems depends on that layout.
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(view, param);
        ImageButton deleteButton = new ImageButton(getContext());
        deleteButton.setImageResource(R.drawable.icon_delete);
        deleteButton.setBackgroundResource(R.drawable.btn_bg_blackbg);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole wrapper is removed, not just the content, so every remaining child
                // apart from the add button is still a complete row.
                UserItemViewList.this.removeView(linearLayout);
                UserItemViewList.this.requestFocus();
            }
        });
        linearLayout.addView(deleteButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The row goes just before the last child. For example, with one row plus the button (2
        // children), the new row goes to index 1 and the button moves to index 2.
        addView(linearLayout, this.getChildCount() - 1);
        this.requestFocus();
    }


    public abstract View onCreateNewItem();

    /**
     * Returns the contents in display order, from top to bottom. With only the add button left,
     * the loop does not run and the list is empty.
     */
    public ArrayList<View> getAllItems() {
        int childCount = this.getChildCount();
        ArrayList<View> list = new ArrayList<>();
        for (int i = 0; i < childCount - 1; i++) {
            LinearLayout linearLayout = (LinearLayout) this.getChildAt(i);
            list.add(linearLayout.getChildAt(0));
        }
        return list;
    }
}
