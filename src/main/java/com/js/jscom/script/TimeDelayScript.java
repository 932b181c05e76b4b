/*
 * Adds no parameters of its own, and its runnable only sets the success state and asks the manager
 * for the next script. Any waiting therefore rests on the delay value and unit that ZDScript reads
 * from and writes to the JSON.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class TimeDelayScript extends RunnableScript
{
    public TimeDelayScript(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager scriptManager)
    {
        return new PreparedRunnable(scriptManager, this)
        {
            @Override
            public void runscript()
            {
                TimeDelayScript.this.setState(getResString(R.string.state_success), scriptManager);
                scriptManager.runNextScript();
            }
        };
    }

    /**
     * No info lines and no content keys are added, because only the base delay fields exist.
     */
    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lineViews) {
    }

    @Override
    public void toStringContent(JSONObjectFixed jo)
    {
    }
}
