/*
 * Base class for all scripts. Each instance takes an id from a static counter, reads an optional
 * delay value and unit from JSON, and serializes back through toJson in the fixed order head
 * (type), subclass content, then end (delay and minimum app version). Info views are built from
 * script line entries placed into static pools of VerticalLayout and ScriptLineInfoLayout objects
 * that recycleVerticalLayout refills and the getters drain. getTimeDelayMillis converts the stored
 * delay to milliseconds by unit.
 */
package com.js.jscom.script;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.model.ScriptLineInfoLayout;
import com.js.jscom.model.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import json.JSONObjectFixed;

import org.json.JSONObject;

public abstract class ZDScript
{
    /**
     * Each constructor call takes the current value and advances it, starting at 1.
     */
    private static long ScriptIdCreator = 1;
    /**
     * Holds only the ids listed in getResString; every other id is fetched each time.
     */
    private static HashMap<Integer, String> cachedResString = new HashMap<>();
    /**
     * One shared params object, full width and wrap height, is used for every line added in
     * creatInfoView.
     */
    private static LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    private static ArrayList<VerticalLayout> cachedVerticalLayout = new ArrayList<>();
    private static ArrayList<ScriptLineInfoLayout> cachedInfoLayout = new ArrayList<>();

    public final long scriptId;

    /**脚本重复次数，<=0表示无限次数，直到手动停止这个脚本*/
    protected long repeatCount = 1;
    /**当前已经重复的次数*/
    protected int nowRepeatCount = 0;

    /**
     * -1 means no delay was set, and toStringEnd then omits both delay keys.
     */
    protected long timeValue = -1;//延时时长
    protected int timeUnit = 0;//延时单位，0毫秒，1秒，2分

    public String getRepeatCountState(){
        // A count of 0 or less is shown as the unlimited label.
        if (repeatCount <=0){
            return getResString(R.string.unlimited);
        }
        return repeatCount+"";
    }

    public void clearNowRepeatCount(){
        nowRepeatCount = 0;
        // Container scripts also reset each inner script, and through this same method any deeper
        // levels.
        if (this instanceof InnerAbleScript){
            for (RunnableScript script : ((InnerAbleScript) this).getInneredScripts()) {
                script.clearNowRepeatCount();
            }
        }
    }

    /**
     * Tries the current unit names first, then the old names. Whichever array matches, its index
     * is stored, and an unknown name leaves the unit unchanged.
     */
    public void setTimeUnit(String timeUnit) {
        if (timeUnit==null){
            return;
        }
        String[] timeUnits = App.getContext().getResources().getStringArray(R.array.time_units);
        for (int i = 0; i < timeUnits.length; i++) {
            if(timeUnits[i].equals(timeUnit)){
                this.timeUnit = i;
                return;
            }
        }
        timeUnits = App.getContext().getResources().getStringArray(R.array.time_units_old);
        for (int i = 0; i < timeUnits.length; i++) {
            if(timeUnits[i].equals(timeUnit)){
                this.timeUnit = i;
                return;
            }
        }
    }

    public static String getUnitStr(int timeUnit) {
        // An out-of-range unit index falls back to the first unit name.
        try{
            return App.getContext().getResources().getStringArray(R.array.time_units)[timeUnit];
        }catch (Exception e){
            return App.getContext().getResources().getStringArray(R.array.time_units)[0];
        }
    }

    public ZDScript(JSONObject jsonObject)
    {
        scriptId = ScriptIdCreator++;
        // A null JSON object keeps the defaults: no delay (-1) and unit 0.
        if (jsonObject==null){
            return;
        }
        setTimeUnit(jsonObject.optString(getResString(R.string.time_unit), null));
        timeValue = jsonObject.optLong(getResString(R.string.time_delay), timeValue);
    }

    public static String getResString(int id)
    {
        //缓存起来
        if (id == R.string.type_click || id == R.string.script_type || id == R.string.state_success || id == R.string.state_wait_timedelay
                || id == R.string.state_waiting)
        {
            String result = cachedResString.get(id);
            if (result != null)
            {
                return result;
            }
            result = App.getResString(id);
            cachedResString.put(id, result);
            return result;
        }
        return App.getResString(id);
    }

    public JSONObject toJson(){
        JSONObjectFixed jo = new JSONObjectFixed();
        toStringHead(jo);
        toStringContent(jo);
        toStringEnd(jo);
        return jo;
    }

    @Override
    public final String toString()
    {
        return toJson().toString();
    }

    public void toStringHead(JSONObjectFixed jo)
    {
        jo.put(getResString(R.string.script_type), getType());
    }

    public void toStringEnd(JSONObjectFixed jo)
    {
        // Unit names are written as text from getUnitStr, which setTimeUnit(String) maps back to
        // an index when the script is loaded.
        if (timeValue != -1)
        {
            jo.put(getResString(R.string.time_delay), timeValue);
            jo.put(getResString(R.string.time_unit), getUnitStr(timeUnit));
        }
        Integer minSupportAppVersion = getMinSupportAppVersion();
        // The version key is written only for positive values, so subclasses returning null or 0
        // add nothing.
        if (minSupportAppVersion!=null&&minSupportAppVersion>0){
            jo.put(getResString(R.string.script_min_app_version_android), minSupportAppVersion);
        }
    }

    public abstract void toStringContent(JSONObjectFixed jo);

    /**获取脚本版本要求*/
    public Integer getMinSupportAppVersion(){
        return null;
    }

    public String getType()
    {
        try{
            // Any failure, such as the class having no factory entry, yields an empty type.
            return ZDScriptFactory.scriptInfos.get(getClass()).getScriptType();
        }catch (Exception e){
        }
        return "";
    }

    public int getLayoutResId(){
        return ZDScriptFactory.getLayoutResId(getType());
    }

    public int getLevel()
    {
        return 0;
    }

    public int getNowRepeatCount() {
        return nowRepeatCount;
    }

    public long getRepeatCount() {
        return repeatCount;
    }

    public void setTimeUnit(int timeUnit) {
        this.timeUnit = timeUnit;
    }

    public void setTimeValue(long timeValue) {
        this.timeValue = timeValue;
    }

    public VerticalLayout creatInfoView(Context context, ZDScriptManager scriptManager)
    {
        VerticalLayout newLinearLayout = getVerticalLinear(context);
        ArrayList<ScriptLineInfo> lviews = createInfoViewLines(scriptManager);
        for (ScriptLineInfo lview : lviews) {
            newLinearLayout.addView(lview.createView(context,scriptManager),param);
        }
        newLinearLayout.setTag(this.scriptId);
        return newLinearLayout;
    }
    /**
     * Nested layouts are always pooled, and line layouts go to their own pool. The top layout is
     * pooled only when endCall is true; otherwise it is emptied and returned for the caller to
     * keep using.
     */
    public synchronized static VerticalLayout recycleVerticalLayout(VerticalLayout vl,boolean endCall){
        for (int i = 0; i < vl.getChildCount(); i++) {
            View script_item = vl.getChildAt(i);
            if(script_item instanceof VerticalLayout){
                recycleVerticalLayout((VerticalLayout) script_item,true);
            }else if(script_item instanceof ScriptLineInfoLayout){
                recycleScriptLineInfoLayout((ScriptLineInfoLayout) script_item);
            }
        }
        vl.removeAllViews();
        if(endCall)
            cachedVerticalLayout.add(vl);
        return vl;
    }

    public static void recycleScriptLineInfoLayout(ScriptLineInfoLayout sill) {
        cachedInfoLayout.add(sill);
    }


    public synchronized static VerticalLayout getVerticalLinear(Context context) {
        if (cachedVerticalLayout.size() > 0){
            try {
                // Pooled layouts may still carry a previous script's background and tag, so both
                // are reset before reuse.
                VerticalLayout layout = cachedVerticalLayout.remove(0);
                layout.setBackgroundResource(0);//清楚背景图
                layout.setTag(null);//清除TAG
                return layout;
            }catch (Exception e)
            {
                e.printStackTrace();
                return new VerticalLayout(context);
            }
        }else
            return new VerticalLayout(context);
    }
    public static ScriptLineInfoLayout getLineInfo(Context context){
        if (cachedInfoLayout.size()>0){
            // Reuses a recycled line layout when one is available; otherwise a new one is inflated
            // from script_line_info.
            return cachedInfoLayout.remove(0);
        }else
            return (ScriptLineInfoLayout) View.inflate(context, R.layout.script_line_info, null);
    }

    public abstract ArrayList<ScriptLineInfo> createInfoViewLines(ZDScriptManager scriptManager);

    /**管理器结束自由执行了*/
    public abstract void onScriptManagerStopRun(ZDScriptManager scriptManager);

    /**设置了timeValue后才有值*/
    public long getTimeDelayMillis(){
        // Unit 0 is milliseconds, 1 seconds and 2 minutes, e.g. timeValue 3 with unit 2 gives
        // 3*60*1000 = 180000. Any other unit returns the raw value.
        if (timeUnit==0){
            return timeValue;
        }
        if (timeUnit ==1){
            return timeValue*1000L;
        }
        if (timeUnit==2){
            return timeValue*60*1000L;
        }
        return timeValue;
    }

    /**脚本管理器创建脚本对象后*/
    public void onScriptManagerCreated(ZDScriptManager mgr){};
    /**脚本管理器的脚本文件改变*/
    public void onScriptManagerScriptFileChange(File f){}

    /**脚本管理器准备执行接下来的脚本
     * @param preInfo :前序脚本的执行结果
     */
    public abstract void onScriptManagerPreNextRun(String preInfo, ZDScriptManager mgr);

    /**获取获取命令行参数出错时的参数说明*/
    public String getParamErrorForShow(){
        return null;
    }

    public static interface LinkFileScript{
        List<String> getLinkedOtherFiles();
    }
    public static interface InnerAbleScript{
        List<RunnableScript> getInneredScripts();
    }
}
