/*
 * Fragment that shows and edits the base parameter script kept by the showing window's script
 * manager. getScript reads the script from there, creating and storing a default on first use, and
 * createScriptView asks the script for its info view. A tap opens EditScriptActivity with the
 * script as JSON; the edited result comes back through onActivityResult and is stored with
 * setScript. A corner button switches the script between simple and detailed display, and a long
 * press offers a reset to the default.
 */
package com.js.jscom.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.js.jscom.App;
import com.js.jscom.EditScriptActivity;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.ScriptContainView;
import com.js.jscom.script.BaseParam;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.utils.BasicDialogBuilder;

public class ScriptBaseContain extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Request code for the editor; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    public static final int Request_EditScript = 2;

    private ScriptContainView containView;
    private TextView detailSimpleSwitchBtn;

    /**
     * Swaps the script view at index 0, which onCreateView adds before the switch button, so the
     * button stays drawn on top. It then shows the button only for scripts that support a simple
     * form. The button's label names the mode a tap would switch to: while simple display is on,
     * it offers the detailed view with a down arrow.
     */
    public void refreshView(){
        if(containView!=null){
            containView.removeViewAt(0);
            containView.addView(createScriptView(),0);
            if(getScript().canShowSimple()){
                detailSimpleSwitchBtn.setVisibility(View.VISIBLE);
                if(getScript().isShowSimple()) {
                    detailSimpleSwitchBtn.setText(R.string.Commons_DetailShow);
                    detailSimpleSwitchBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_arrow_bottom),null,null,null);
                }
                else {
                    detailSimpleSwitchBtn.setText(R.string.Commons_SimpleShow);
                    detailSimpleSwitchBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_arrow_top),null,null,null);
                }
            }else {
                detailSimpleSwitchBtn.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Request_EditScript) {
                String scriptJsonStr = data.getStringExtra("ScriptJsonStr");
                if (scriptJsonStr != null){
                    setScript(ZDScriptFactory.createScript(scriptJsonStr));
                    // After a returned script is stored, a script still in detailed mode is
                    // switched to simple through the button's click handler, which also rebuilds
                    // the view. The button is null until onCreateView has run.
                    if(getScript().canShowSimple()&&!getScript().isShowSimple())
                        if(detailSimpleSwitchBtn!=null)
                            detailSimpleSwitchBtn.performClick();
                }
            }
        }
    }

    /**
     * Only BaseParam scripts are stored; anything else, including null, is ignored.
     */
    public void setScript(ZDScript script) {
        if (script instanceof BaseParam)
            MainActivity.getInstance().getShowingWindow().getScriptManager().setBaseParam((BaseParam) script);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (containView == null) {
            containView = new ScriptContainView(getActivity());
            containView.setBackgroundDrawable(null);
            containView.setPadding(0, 0, 0, 0);
        }
        // A reused container drops the script view and switch button of the previous view.
        containView.removeAllViews();
        containView.addView(createScriptView());
        detailSimpleSwitchBtn=new TextView(getActivity());
        detailSimpleSwitchBtn.setTextSize(12);
        detailSimpleSwitchBtn.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_white));
        detailSimpleSwitchBtn.setBackgroundResource(R.drawable.btn_bg_blackbg);
        int padding=(int)App.convertDpi(8);
        detailSimpleSwitchBtn.setPadding(padding,padding,padding/2,0);
        containView.addView(detailSimpleSwitchBtn,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT));
        // Each tap flips the script's simple flag and rebuilds the displayed view to match.
        detailSimpleSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScript().setShowSimple(!getScript().isShowSimple());
                refreshView();
            }
        });
        return containView;
    }

    /**
     * Every script view gets this fragment as its click and long-click handler, so a rebuilt view
     * keeps opening the editor.
     */
    private View createScriptView() {
        View infoView = getScript().creatInfoView(getActivity(),MainActivity.getInstance().getShowingWindow().getScriptManager());
        infoView.setBackgroundResource(R.drawable.btn_bg_blackbg);
        infoView.setOnClickListener(this);
        infoView.setOnLongClickListener(this);
        infoView.setPadding(0, 0, 0, (int) App.convertDpi(6));
        return infoView;
    }

    @Override
    public void onClick(View v) {
        try {
            // The editor receives the current script as JSON, the base-parameter layout and the
            // dialog title.
            startActivityForResult(new Intent(getActivity(), EditScriptActivity.class)
                            .putExtra("ScriptJsonStr", getScript()==null?null:getScript().toString())
                            .putExtra("ScriptTypeLayoutResId", R.layout.script_set_base)
                            .putExtra("DialogTitleResId", R.string.Script_Base)
                    , Request_EditScript);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the default lazily so callers get the same instance the manager holds.
     */
    public BaseParam getScript() {
        BaseParam script = MainActivity.getInstance().getShowingWindow().getScriptManager().getBaseParam();
        if (script != null) return script;
        script = BaseParam.defaultBaseParam();
        MainActivity.getInstance().getShowingWindow().getScriptManager().setBaseParam(script);
        return script;
    }


    @Override
    public boolean onLongClick(View view) {
        // The menu has a single item, which replaces the script with a fresh default. Returning
        // true consumes the press, so no tap follows it.
        new BasicDialogBuilder(getActivity())
                .setItems(new String[]{getActivity().getString(R.string.Script_ResumeDefault)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ScriptBaseContain.this.setScript(BaseParam.defaultBaseParam());
                    }
                })
        .create().show();
        return true;
    }
}
