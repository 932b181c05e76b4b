/*
 * Defines a command that reloads the current page of the script's browser window. It has no
 * settings, so its info lines and JSON content are empty.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 刷新页面指令
 *
 */
public class ReloadScript extends RunnableScript {

    /**
     * Builds the command without JSON input.
     */
    public ReloadScript() {
        super(null);
    }

    public ReloadScript(JSONObject json) {
        super(json);
    }

    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines) {
    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
        return new PreparedRunnable(scriptManager, this) {
            @Override
            public void runscript() {
                // The state stays executing until the load listener sets success or a load failure
                // and advances the chain; runscript itself never calls runNextScript.
                setState(getResString(R.string.state_executing), scriptManager);
                scriptManager.getBrowserWindow().loadUrl(scriptManager.getBrowserWindow().getUrl(), getRunNextListener());
            }
        };
    }

    @Override
    public void toStringContent(JSONObjectFixed obj) {
    }
}
