/*
 * LinearLayout that is shown or hidden according to a script level, using a bit mask read from its
 * XML attributes.
 */
package com.js.jscom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.js.jscom.R;

public class ScriptLevelLinearLayout extends LinearLayout{
    private static final int Level_Simple=1;
    private static final int Level_Normal=2;
    private static final int Level_Pro=4;

    /**
     * Bit mask of the levels this layout belongs to. It stays 0 when the attribute is absent,
     * which hides the layout for levels 0, 1 and 2.
     */
    private int levelFlag;

    public ScriptLevelLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray=context.obtainStyledAttributes(attrs,R.styleable.custom);
        int n=typedArray.getIndexCount();
        for(int i=0;i<n;i++){
            int attr=typedArray.getIndex(i);
            switch (attr){
                // index of the script level attribute in R.styleable.custom
                case 3:
                    levelFlag=typedArray.getInt(attr,Level_Simple);
                    break;
            }
        }
        typedArray.recycle();
    }

    /**
     * True when every bit of the level's flag is set in levelFlag. With levelFlag 3, level 1 (flag
     * 2) matches and level 2 (flag 4) does not.
     */
    private boolean containLevel(int level){
        int flag=getLevelFlag(level);
        return levelFlag==(levelFlag | flag);
    }

    public void changeVisibleByLevel(int level){
        if(containLevel(level))
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
    }

    /**
     * Maps level 0 to 1, level 1 to 2 and level 2 to 4 by doubling, with 0 special-cased to
     * Level_Simple.
     */
    private int getLevelFlag(int level){
        level=level*2;
        if(level==0) return Level_Simple;
        return level;
    }
}
