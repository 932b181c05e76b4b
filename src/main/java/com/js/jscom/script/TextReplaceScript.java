/*
 * Replaces text in the current browser page's HTML with the script's settings: the old text, the
 * replacement and an optional occurrence number, all read from and written back to JSON under the
 * same resource-string keys. prepareRun first checks that the page's HTML has a usable match. If
 * it has, prepareRun computes the new HTML at once and returns a runnable that stores it,
 * refreshes the page, sets the success state and starts the next script. Without an occurrence
 * number every match is replaced. With one, only the match that MyUtils.getAppearNumInList picks
 * from the list of match start positions is spliced out.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.WebPage;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 文本替换
 */

public class TextReplaceScript extends RunnableScript
{
    String oldText = "";
    String newText = "";
    Integer appearNum;

    public TextReplaceScript(JSONObject jsonObject) {
        super(jsonObject);
        String storedOldText = jsonObject.optString(getResString(R.string.old_text));
        if (!TextUtils.isEmpty(storedOldText)) {
            oldText = storedOldText;
        }
        String storedNewText = jsonObject.optString(getResString(R.string.change_to));
        if (!TextUtils.isEmpty(storedNewText)) {
            newText = storedNewText;
        }
        // Integer.MIN_VALUE marks the key as absent, so appearNum stays null and the script keeps
        // the replace-all behaviour.
        int storedAppearNum = jsonObject.optInt(getResString(R.string.appear_num), Integer.MIN_VALUE);
        if (storedAppearNum!=Integer.MIN_VALUE){
            appearNum = storedAppearNum;
        }
    }
    @Override
    public String getParamErrorForShow() {
        // The constructor keeps the default "" when the stored old text is empty, so a missing key
        // and an empty value both end up here.
        if(TextUtils.isEmpty(oldText)){
            return getResString(R.string.param_textreplace_miss_script_file);
        }
        return super.getParamErrorForShow();
    }

    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lineViews) {
        lineViews.add(new ScriptLineInfo(getResString(R.string.old_text), oldText));
        lineViews.add(new ScriptLineInfo(getResString(R.string.change_to), newText));
        if (appearNum!=null){
            String name = getResString(R.string.appear_num);
            // An occurrence number of 0 is shown with the random label rather than as the digit.
            String value = appearNum==0?getResString(R.string.Script_Random):appearNum+"";
            lineViews.add(new ScriptLineInfo(name,value));
        }
    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager scriptManager)
    {
        final BrowserWindow browserWindow = scriptManager.getBrowserWindow();
        final WebPage nowPage = browserWindow.getNowPage();
        String html = nowPage != null ? nowPage.getHtml() : null;
        // Without a page, or with no match, the not-found state is set and no runnable is
        // returned.
        if (html == null || !canReplaceHtml(html))
        {
            setState(getResString(R.string.state_textreplace_notfindtext), scriptManager);
            return null;
        }
        // The replaced HTML is computed now. runscript writes it back into this same page, even
        // when the window has moved to another page during the delay.
        final String replacedHtml = doReplaceHtml(nowPage.getHtml());
        return new PreparedRunnable(scriptManager, this)
        {
            @Override
            public void runscript()
            {
                nowPage.setHtml(replacedHtml);
                MainActivity.getInstance().refreshNowPageForce(browserWindow);
                TextReplaceScript.this.setState(getResString(R.string.state_success), scriptManager);
                scriptManager.runNextScript();
            }
        };
    }

    /**
     * Uses the same occurrence selection as doReplaceHtml, so a runnable is prepared only when
     * that method would change something.
     */
    private boolean canReplaceHtml(String html){
        if (appearNum==null){
            return html.contains(oldText);
        }else{
            ArrayList<Integer> foundStartIndexs = getFoundStartIndexs(html);
            Integer appearIndex = MyUtils.getAppearNumInList(foundStartIndexs,appearNum);
            return appearIndex !=null;
        }
    }

    private String doReplaceHtml(String html){
        if (appearNum==null){
            return html.replace(oldText,newText);
        }
        ArrayList<Integer> foundStartIndexs = getFoundStartIndexs(html);
        Integer appearIndex = MyUtils.getAppearNumInList(foundStartIndexs,appearNum);
        if (appearIndex ==null){
            return html;
        }
        // Splices out just the chosen match: html "abcab", oldText "ab", newText "X", appearIndex
        // 3 gives "abc" + "X" + "" = "abcX".
        html = html.substring(0,appearIndex)+newText+html.substring(appearIndex+oldText.length());
        return html;
    }
    private ArrayList<Integer> getFoundStartIndexs(String html){
        ArrayList<Integer> startIndexs = new ArrayList<>();
        int startSearch = 0;
        int textIndex;
        // The next search starts one character after the last hit, so overlapping matches count:
        // "aaa" with oldText "aa" yields [0, 1].
        while ((textIndex=html.indexOf(oldText,startSearch))>=0){
            startIndexs.add(textIndex);
            startSearch = textIndex+1;
        }
        return startIndexs;
    }

    @Override
    public void toStringContent(JSONObjectFixed jo)
    {
        jo.put(getResString(R.string.old_text), oldText);
        jo.put(getResString(R.string.change_to), newText);
        if (appearNum!=null){
            jo.put(getResString(R.string.appear_num),appearNum);
        }
    }

    @Override
    public Integer getMinSupportAppVersion() {
        if (appearNum!=null){
            // Selecting a single occurrence needs app version 79; otherwise the base class value
            // applies.
            return 79;
        }
        return super.getMinSupportAppVersion();
    }
}
