/*
 * Lists the scripts of one script manager, one row per script. Each row is a FrameLayout from
 * script_list_item, either reused or newly inflated. Its text1 view shows the 1-based position,
 * and the script's info view is inserted as the row's first child. Rows read from the manager
 * passed to notifyDataSetChanged(ZDScriptManager), or, until one is passed, from the manager of
 * the activity's showing window, which is looked up again on each call.
 */
package com.js.jscom.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.VerticalLayout;
import com.js.jscom.script.RunnableScript;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptManager;

import java.util.Random;

public class ScriptListAdapter extends BaseAdapter {
    MainActivity activity;
    Random random = new Random();
    ZDScriptManager zdScriptManager;
    private static FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    public ScriptListAdapter(MainActivity activity){
        this.activity = activity;
    }
    /**
     * Once a manager has been stored by notifyDataSetChanged(ZDScriptManager), every later call
     * uses it. Until then, each call asks the activity for its showing window's manager, so the
     * list follows whichever window is showing.
     */
    private ZDScriptManager getShowingScriptManger() {
        if (zdScriptManager == null) {
            return activity.getShowingWindow().getScriptManager();
        }
        return zdScriptManager;
    }

    public void notifyDataSetChanged(ZDScriptManager zdScriptManager) {
        // The manager is stored before notifying, so the refresh that follows reads the count and
        // the items from it.
        this.zdScriptManager = zdScriptManager;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getShowingScriptManger().size();
    }

    @Override
    public RunnableScript getItem(int i) {
        return getShowingScriptManger().get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ZDScript script = getItem(i);

        FrameLayout root = recycleConvertView(convertView);
        TextView tv = root.findViewById(android.R.id.text1);
        // Positions are shown 1-based: row 0 displays "1", row 4 displays "5".
        tv.setText((i+1) + "");


        View view = script.creatInfoView(viewGroup.getContext(), getShowingScriptManger());
        // recycleConvertView finds the old content by this id when the row is reused, so it has to
        // be set on every content view.
        view.setId(R.id.scriptListItemContent);

        // Index 0 makes the content the first child, so in the FrameLayout it is drawn beneath the
        // number label from the layout.
        root.addView(view, 0, params);

        return root;
    }

    /**
     * A convertView is reused only when it is a FrameLayout that contains a text1 view; anything
     * else gets a fresh row. On reuse, the previous content view is passed to
     * ZDScript.recycleVerticalLayout and removed before getView adds the new one, so a row never
     * holds two content views.
     */
    private FrameLayout recycleConvertView(View convertView) {
        FrameLayout view;
        if (convertView != null && convertView instanceof FrameLayout && convertView.findViewById(android.R.id.text1) != null) {
            view = (FrameLayout) convertView;
            if (view.getChildCount() > 0) {
                VerticalLayout verticalLayout = view.findViewById(R.id.scriptListItemContent);
                if (verticalLayout != null) {
                    ZDScript.recycleVerticalLayout(verticalLayout, true);
                    view.removeView(verticalLayout);
                }
            }
        } else {
            view = (FrameLayout) View.inflate(activity, R.layout.script_list_item, null);
        }
        return view;
    }


}
