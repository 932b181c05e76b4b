/*
 * Holds a script whose type is not supported. It keeps the raw JSON so that toJson returns it
 * unchanged. It displays an alert line naming the type. prepareRun sets the unsupported-type state
 * and returns no runnable.
 */
package com.js.jscom.script;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 不支持脚本 脚本
 */

public class UnSupportTypeScript extends RunnableScript {
    JSONObject scriptJson;
    String type;
    public UnSupportTypeScript(JSONObject jsonObject) {
        super(jsonObject);
        scriptJson = jsonObject;
        // "?" is shown in the alert when the JSON has no type key.
        type = jsonObject.optString(getResString(R.string.script_type),"?");
    }

    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lineViews) {
        lineViews.add(new ScriptLineInfo(null, App.getContext().getString(R.string.info_unsupport_script_alert, type)).setValueDrawablLeftResId(R.drawable.script_state_alert));
    }

    @Override
    public PreparedRunnable prepareRun(ZDScriptManager scriptManager)
    {
        setState(getResString(R.string.state_unsupport_type), scriptManager);
        return null;
    }

    @Override
    public boolean onShouldCreateTypeInfo() {//不创建脚本名称说明，否则会显示 “未知的脚本类型”
        return false;
    }

    @Override
    public JSONObject toJson() {
        // Returns the original JSON so the unknown script's fields survive re-serialization.
        return scriptJson;
    }

    @Override
    public void toStringContent(JSONObjectFixed jo)
    {
    }
 }
