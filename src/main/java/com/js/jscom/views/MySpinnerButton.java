/*
 * Button that acts as a spinner: its text shows the selected entry of an item list, and a click
 * opens a MyPopSpinnerBuilder dropdown anchored to the button. The items and the starting position
 * come from the custom styleable attributes, the constructors or the setters. Choosing a row
 * updates the text and selectedPosition, then passes the click on to the registered listener.
 * setSelection changes the same two values from code and calls the listener only when asked to.
 */
package com.js.jscom.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.js.jscom.R;

public class MySpinnerButton extends Button  {

    private Context context;
    /**
     * This index into mData is kept as it is when setItems replaces the list, and the text is not
     * refreshed at that point.
     */
    private int selectedPosition = 0;
    private CharSequence[] mData;
    DialogInterface.OnClickListener onItemClickListener ;

    public void setSelection(int selection) { setSelection(selection,false); }
    /**
     * A missing list or an out-of-range position is ignored with no change. When callListener is
     * true, the listener gets a null DialogInterface because no dropdown is involved.
     */
    public void setSelection(int selection,boolean callListener) {
        if(mData!=null && selection >= 0 && selection<mData.length){
            selectedPosition = selection;
            setText(mData[selection]);
            if(callListener && onItemClickListener!=null) onItemClickListener.onClick(null,selection);
        }
    }
    /**
     * Selects the first entry equal to item without calling the listener; if nothing matches,
     * nothing changes.
     */
    public void setSelectItem(String item){
        if(mData== null) return;
        for(int i=0;i<mData.length;i++){
            if(mData[i].equals(item)){
                setSelection(i);
                break;
            }
        }
    }

    public MySpinnerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
        initAttr(attrs);
    }

    public MySpinnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
        initAttr(attrs);
    }

    private void initAttr(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom);
        final int N= a.getIndexCount();
        for (int i=0; i<N; i++) {
            int attr = a.getIndex(i);
            // custom 样式中 0 为 selectedPosition，1 为 dataItems
            switch (attr){
                case 0: selectedPosition = a.getInt(attr,0);break;
                case 1: mData = a.getTextArray(attr); break;
            }
        }
        // The selected entry becomes the text only when the button has no text of its own, so XML
        // with selectedPosition 1 and no text shows the second item.
        if((getText()==null || getText().length()==0) && mData!=null && selectedPosition>=0 && selectedPosition<mData.length) setText(mData[selectedPosition]);
        a.recycle();
    }
    
    public MySpinnerButton(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
    }
    
    public MySpinnerButton(Context context,String[] items) {
        super(context);
        this.context = context;
        this.mData = items;
        setOnClickListener(new MySpinnerButtonOnClickListener());
    }

    /**
     * Replacing the items does not change the text or the selected position.
     */
    public void setItems(int id,  DialogInterface.OnClickListener onClickListener){
        mData = context.getResources().getStringArray(id);
        this.onItemClickListener = onClickListener;
    }

    public CharSequence[] getItems(){ return mData; }

    public int getSelectedItemPosition(){ return selectedPosition; }

    public void setItems(String[] items, android.content.DialogInterface.OnClickListener onItemClickListener){
        this.mData = items;
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemClickListener( DialogInterface.OnClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    public class MySpinnerButtonOnClickListener implements  OnClickListener{
        @Override
        public void onClick(View v) {
            // An empty or missing list opens nothing.
            if(mData==null || mData.length==0) return ;
            MyPopSpinnerBuilder mySpinner = new MyPopSpinnerBuilder(getContext(),MySpinnerButton.this);
            mySpinner.setItems(mData, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The position is checked against the current list, which setItems may have
                    // replaced after the dropdown opened.
                    if(mData != null && which< mData.length){
                        MySpinnerButton.this.setText(mData[which]);
                        selectedPosition = which;
                        // The text and position are updated before the listener runs, so
                        // getSelectedItemPosition already returns the new choice inside it.
                        if(onItemClickListener!=null) onItemClickListener.onClick(dialog,which);
                    }
                }
            });
            mySpinner.create().show();
        }
    }


}
