/*
 * Defines a script command that opens a new browser window. At construction it reads the window's
 * name, user agent, proxy, start URL, bound script path and run-now flag from the command's JSON.
 * When run, it first resolves and loads the bound script, then posts window creation to the UI
 * thread. There it checks the window limit again, applies the settings, optionally starts the
 * bound script and advances the parent manager. The same fields also feed the info-line display,
 * JSON serialization, the linked-file listing and the minimum app version check.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.BrowserWindowSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 新窗口指令 支持UA自定义
 *
 */
public class NewWindowScript extends BasicLinkFileScript {
    /**
     * The constructor always reassigns this, so its initial true never survives construction.
     */
    boolean isRunNow = true;
    String windowName, windowUA, proxyAddress, proxyUserName, proxyPassword, defaultUrl;
    /**
     * 绑定的脚本路径
     */
    String bundingScriptPath;

    public NewWindowScript(JSONObject obj) {
        super(obj);
        // An empty name and a missing one end up stored the same way, as null.
        windowName = obj.optString(getResString(R.string.window_name),null);
        if(TextUtils.isEmpty(windowName)){
            windowName = null;
        }
        windowUA = obj.optString(getResString(R.string.window_ua), null);
        proxyAddress = obj.optString(getResString(R.string.window_proxy_address), null);
        proxyUserName = obj.optString(getResString(R.string.window_proxy_username), null);
        proxyPassword = obj.optString(getResString(R.string.window_proxy_password), null);
        defaultUrl = obj.optString(getResString(R.string.enter_site), null);
        bundingScriptPath = obj.optString(getResString(R.string.bund_script), null);
        // True only when the run-now value equals the localized Yes string; a missing key yields
        // null, which never equals it, so an absent key means false.
        isRunNow = getResString(R.string.Commons_Yes).equals(obj.optString(getResString(R.string.run_now), null));
    }

    /**
     * 判断当前是否允许新建窗口
     */
    private boolean checkCanNewWindow(ZDScriptManager scriptManager){
        // When the limit is reached, it sets the size-limit state on the running manager and
        // reports false to the caller.
        if(!MainActivity.getInstance().canNewAWindow()){
            //不允许新建窗口 则进行提示
            setState(getResString(R.string.state_newwindow_size_limit), scriptManager);
            return false;
        }
        return true;
    }
    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager scriptManager) {
        // The first check happens at prepare time, so no runnable is built when the limit is
        // already reached.
        if(!checkCanNewWindow(scriptManager)){
            //不允许新建窗口，返回null
            return null;
        }
        //进行绑定脚本文件的解析
        return new PreparedRunnable(scriptManager, this) {
            @Override
            public void runscript() {
                ZDScriptManager boundScriptManager = null;
                // The bound manager is built before the UI post, so the posted block only has to
                // attach an already prepared manager.
                if (bundingScriptPath != null) {
                    //解析绑定脚本
                    File scriptFile = scriptManager.getScriptFile();
                    // The relative bound path is resolved against the script's own file when it is
                    // known, or else against the manager's directory.
                    File scriptFileDir = scriptFile==null ? scriptManager.getScriptFileDir() : scriptFile;
                    String path = MyUtils.getAbsolutePath(scriptFileDir, bundingScriptPath);
                    boundScriptManager = ZDScriptFactory.createZDScriptManager(path);
                }
                // Copied to a final local because the anonymous Runnable can only capture
                // effectively final values.
                final ZDScriptManager scriptManagerForNewWindown = boundScriptManager;
                //在主线程中执行新建窗口
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the script was stopped before this post ran, no window is created and
                        // the chain is not advanced.
                        if(!scriptManager.isRunningScript()){
                            return;
                        }
                        // Checked again because the window is created later on the UI thread, and
                        // the limit may have been reached in the meantime; this time the chain
                        // skips to the next command instead of stopping.
                        if(!checkCanNewWindow(scriptManager)){
                            //不允许新建窗口，先执行下一条指令，然后返回
                            scriptManager.runNextScript();
                            return;
                        }

                        BrowserWindow browserWindow = MainActivity.getInstance().newWindow(defaultUrl,false);
                        if(browserWindow == null ){
                            setState(getResString(R.string.state_newwindow_newfail), scriptManager);
                            //新建窗口失败
                            scriptManager.runNextScript();
                            return;
                        }
                        if(!TextUtils.isEmpty(windowUA)){
                            browserWindow.getSetting().setUA(windowUA);
                        }
                        if (!TextUtils.isEmpty(proxyAddress)) {
                            // Expects host:port: "host:8080" splits into two parts with port 8080.
                            // Without a colon, addressArr[1] throws inside the try, port stays
                            // null and the check below fails. "h:1:2" parses port 1 but has three
                            // parts, so it fails too.
                            String[] addressArr = proxyAddress.split(":");
                            Integer port = null;
                            try {
                                port = Integer.parseInt(addressArr[1]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(addressArr.length!=2 || port == null){
                                setState(getResString(R.string.state_newwindow_proxy_parse_fail), scriptManager);
                                //代理地址解析失败
                                scriptManager.runNextScript();
                                return;
                            }
                            browserWindow.getSetting().setProxy(addressArr[0],
                                    port, proxyUserName, proxyPassword);
                        }

                        // Without a bound script, the window keeps whatever manager newWindow gave
                        // it, and run-now starts that one.
                        if (scriptManagerForNewWindown != null) {
                            //设置绑定的脚本
                            browserWindow.setScriptManager(scriptManagerForNewWindown);
                        }
                        browserWindow.setWindowName(windowName);
                        if(isRunNow){
                            //立即执行窗口的脚本
                            browserWindow.getScriptManager().startRunScript();
                        }
                        // Every exit after the running check calls runNextScript once, so the
                        // parent chain continues whether creation succeeds or fails.
                        setState(getResString(R.string.state_success), scriptManager);
                        //执行下一条指令
                        scriptManager.runNextScript();
                    }
                });

            }
        };
    }

    @Override
    public ArrayList<String> getLinkedOtherFiles() {
        // Returns zero or one entry: the bound script path, when it is set.
        ArrayList<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(bundingScriptPath)) {
            list.add(bundingScriptPath);
        }
        return list;
    }

    @Override
    public void onAddLinkedFile(ZDScriptManager scriptManager, Map<String, String> linkPaths) {
        if(TextUtils.isEmpty(bundingScriptPath)){
            return;
        }
        // Records the bound path under the same resource key the constructor reads it from.
        linkPaths.put(getResString(R.string.bund_script), bundingScriptPath);
    }

    @Override
    public void onCreateInfoLinesWithOutLinked(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lines) {
        // Proxy username and password are never added as display lines, although serialization
        // writes them.
        if (!TextUtils.isEmpty(windowName)) {
            lines.add(new ScriptLineInfo(getResString(R.string.window_name), windowName));
        }
        if (!TextUtils.isEmpty(windowUA)) {
            lines.add(new ScriptLineInfo(getResString(R.string.window_ua), windowUA));
        }
        if (!TextUtils.isEmpty(defaultUrl)) {
            lines.add(new ScriptLineInfo(getResString(R.string.enter_site), defaultUrl));
        }
        if (!TextUtils.isEmpty(proxyAddress)) {
            lines.add(new ScriptLineInfo(getResString(R.string.window_proxy_address), proxyAddress));
        }
        if(TextUtils.isEmpty(bundingScriptPath)) {
            //未绑定脚本时不显示是否立即执行
            return;
        }
        lines.add(new ScriptLineInfo(getResString(R.string.run_now), getResString(isRunNow ? R.string.Commons_Yes : R.string.Commons_No)));
    }

    @Override
    public void toStringContentWithOutLinked(JSONObjectFixed obj) {
        // Only non-empty values are written, so reading the JSON back gives null for the omitted
        // fields. Run-now is always written as Yes or No, and the bound path is not written by
        // this method.
        if (windowName != null && windowName.length() > 0) {
            obj.put(getResString(R.string.window_name), windowName);
        }
        if (!TextUtils.isEmpty(windowUA)) {
            obj.put(getResString(R.string.window_ua), windowUA);
        }
        if (!TextUtils.isEmpty(defaultUrl)) {
            obj.put(getResString(R.string.enter_site), defaultUrl);
        }
        if (!TextUtils.isEmpty(proxyAddress)) {
            obj.put(getResString(R.string.window_proxy_address), proxyAddress);
        }
        if (!TextUtils.isEmpty(proxyUserName)) {
            obj.put(getResString(R.string.window_proxy_username), proxyUserName);
        }
        if (!TextUtils.isEmpty(proxyPassword)) {
            obj.put(getResString(R.string.window_proxy_password), proxyPassword);
        }
        obj.put(getResString(R.string.run_now), getResString(isRunNow ? R.string.Commons_Yes : R.string.Commons_No));
    }

    @Override
    public Integer getMinSupportAppVersion() {
        // Returns 82 when any of user agent, start URL or proxy is set; otherwise the parent's
        // minimum applies.
        if(TextUtils.isEmpty(windowUA) && TextUtils.isEmpty(defaultUrl) && TextUtils.isEmpty(proxyAddress)){
            //如果没有这三个字段,说明不是最新指令,调用父类
            return super.getMinSupportAppVersion();
        }
        return 82;
    }
}
