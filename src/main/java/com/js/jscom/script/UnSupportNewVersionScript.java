/*
 * Stands in for a script that needs a newer app version. It keeps the raw JSON so toJson returns
 * it unchanged and saving does not drop the script's settings. It shows one alert line naming the
 * required version. Running it sets the should-update state and returns no runnable.
 */
package com.js.jscom.script;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.utils.AppVersionUpdater;

import java.util.ArrayList;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 不支持版本 脚本
 */

public class UnSupportNewVersionScript extends RunnableScript {
    JSONObject scriptJson;
    private String minAppVersion;
    public UnSupportNewVersionScript(JSONObject jsonObject, int minAppVersion) {
        super(jsonObject);
        scriptJson = jsonObject;
        // Starts with the decimal number and swaps in the key of the first cached version entry
        // whose value equals it. If nothing matches, or the lookup throws, the number is kept.
        this.minAppVersion = ""+minAppVersion;
        try{
            Map<String, Integer> appVersionInfos = AppVersionUpdater.getCachedAppVersionInfos();
            for (Map.Entry<String, Integer> entry : appVersionInfos.entrySet()) {
                if (entry.getValue()==minAppVersion){
                    this.minAppVersion = entry.getKey();
                    break;
                }
            }
        }catch (Exception e){
        }
    }

    @Override
    public String getType(){
        // The type is read from the stored JSON, so the script's own type name is reported rather
        // than a factory lookup for this class.
        return scriptJson.optString(getResString(R.string.script_type));
    }

    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lineViews) {
        lineViews.add(new ScriptLineInfo(null, App.getContext().getString(R.string.info_unsupport_newversion_script_alert, minAppVersion)).setValueDrawablLeftResId(R.drawable.script_state_alert));
    }

    @Override
    public PreparedRunnable prepareRun(ZDScriptManager scriptManager)
    {
        setState(getResString(R.string.state_should_update_version), scriptManager);
        return null;
    }

    @Override
    public boolean onShouldCreateTypeInfo() {
        // Unlike UnSupportTypeScript, the type-name line is still created here.
        return true;
    }

    @Override
    public JSONObject toJson() {
        return scriptJson;
    }

    @Override
    public void toStringContent(JSONObjectFixed jo)
    {
    }
 }
