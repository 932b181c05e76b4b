/*
 * Fragment that holds one editable script slot inside a ScriptContainView. A tap opens
 * EditScriptActivity with the slot's script as JSON, and onActivityResult replaces the script with
 * the edited result. A long press offers reset, copy and paste through the static
 * ZDScriptFactory.CopyedScriptStr. Every slot shares that field, so a script copied in one slot
 * can be pasted into another.
 */
package com.js.jscom.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.js.jscom.EditScriptActivity;
import com.js.jscom.R;
import com.js.jscom.model.ScriptContainView;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.utils.BasicDialogBuilder;

public class ScriptContain extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    public static final int Request_EditScript = 2;
    private ScriptContainView containView;

    /**
     * Null before the view is created or when the slot is empty.
     */
    public ZDScript getScript() {
        return containView == null ? null : containView.getScript();
    }

    /**
     * Needs onCreateView to have run, since containView is created there.
     */
    public void setScript(ZDScript script) {
        containView.setScript(script);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is reused across view recreation and is given this fragment's tag again
        // each time.
        if (containView == null) {
            containView = new ScriptContainView(getActivity());
            containView.setOnClickListener(this);
            containView.setOnLongClickListener(this);
        }
        containView.setTag(getTag());
        return containView;
    }

    /**
     * A null result string leaves the slot unchanged; clearing the slot goes through the reset
     * menu item instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Request_EditScript) {
                String scriptJsonStr = data.getStringExtra("ScriptJsonStr");
                if (scriptJsonStr != null)
                    setScript(ZDScriptFactory.createScript(scriptJsonStr));
            }
        }
    }

    @Override
    public void onClick(View v) {
        ZDScript script = getScript();
        // ScriptDialogCount is the host activity's count, defaulting to 1, plus one. An editor
        // opened from a screen launched with 2 therefore receives 3.
        startActivityForResult(new Intent(getActivity(), EditScriptActivity.class)
                        .putExtra("ScriptJsonStr", script == null ? null : script.toString())
                        .putExtra("ScriptTypeLayoutResId", R.layout.script_add_click)
                        .putExtra("ScriptDialogCount", getActivity().getIntent().getIntExtra("ScriptDialogCount", 1) + 1)
                , Request_EditScript);
    }

    @Override
    public boolean onLongClick(View view) {
        // With a script present, the menu includes paste only when something has been copied, so
        // item 2 is reachable only then.
        if(getScript() != null)
        new BasicDialogBuilder(getActivity())
                .setItems(ZDScriptFactory.CopyedScriptStr == null ? R.array.ScriptContain_LongClick : R.array.ScriptContain_LongClick_CanPaste
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == 0) //重置
                                    setScript(null);
                                else if (i == 1) //复制
                                    ZDScriptFactory.CopyedScriptStr = getScript().toString();
                                else if (i == 2) //粘贴
                                    setScript(ZDScriptFactory.createScript(ZDScriptFactory.CopyedScriptStr));
                            }
                        }).create().show();
        else {
            // An empty slot with nothing copied shows no menu, but the press is still consumed.
            if(ZDScriptFactory.CopyedScriptStr==null) return true;
            new BasicDialogBuilder(getActivity())
                    .setItems(R.array.ScriptContain_LongClick_NoScriptPaste, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(i==0) //粘贴
                                ScriptContain.this.setScript(ZDScriptFactory.createScript(ZDScriptFactory.CopyedScriptStr));
                        }
                    }).create().show();
        }
        return true;
    }
}
