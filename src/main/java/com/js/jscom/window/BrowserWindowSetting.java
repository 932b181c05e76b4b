/*
 * Holds one browser window's user agent, proxy and history options. They come from a JSON object
 * when one is given, and from the app's default SharedPreferences when it is null or its parsing
 * throws. toJSON writes the same keys that initWithJson reads, and saveToPreferences writes the
 * keys that initWithPreferences reads, so the current values can serve as defaults for later
 * windows. The proxy setters switch between a WAP proxy and a manual host/port proxy, then ask the
 * owning window's web core to apply the change.
 */
package com.js.jscom.window;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.js.jscom.App;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserWindowSetting {
    private static final String Default_BrowserWindow_UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Mobile Safari/537.36";
    private static final String Key_Setting_UA = "setting_UA";
    private static final String Key_Setting_ProxyIp = "setting_ProxyIp";
    private static final String Key_Setting_ProxyPort = "setting_ProxyPort";
    private static final String Key_Setting_ProxyUserName = "setting_ProxyUserName";
    private static final String Key_Setting_ProxyPassword = "setting_ProxyPassword";
    private static final String Key_Setting_UseWapProxy = "setting_UseWapProxy";
    private static final String Key_Setting_SaveHistory = "setting_SaveHistory";


    private String mUA;
    private String mProxyIp;
    /**
     * -1 marks that no manual proxy port is set; setProxy(boolean) puts it back to this value.
     */
    private int mProxyPort = -1;
    private String mProxyUserName;
    private String mProxyPassword;
    private boolean isUseWapProxy = false;
    private boolean isSaveHistory = true;

    private BrowserWindow zdWindow;

    public BrowserWindowSetting(BrowserWindow zdWindow) {
        this.zdWindow = zdWindow;
        initWithPreferences();
    }

    public BrowserWindowSetting(BrowserWindow zdWindow, JSONObject o) {
        this.zdWindow = zdWindow;
        if(o == null){initWithPreferences();return;}
        try {
            initWithJson(o);
        } catch (Exception e) {
            e.printStackTrace();
            initWithPreferences();
        }
    }
    private void initWithJson(JSONObject o) throws JSONException {
        // Each opt call uses the current field as fallback, so a missing key keeps the field's
        // initial value: null strings, port -1, WAP off, history on. An empty or absent UA becomes
        // the built-in default.
        mUA = o.optString(Key_Setting_UA,mUA);
        if(TextUtils.isEmpty(mUA)) mUA = Default_BrowserWindow_UA;
        mProxyIp = o.optString(Key_Setting_ProxyIp,mProxyIp);
        mProxyPort = o.optInt(Key_Setting_ProxyPort,mProxyPort);
        mProxyUserName = o.optString(Key_Setting_ProxyUserName,mProxyUserName);
        mProxyPassword = o.optString(Key_Setting_ProxyPassword,mProxyPassword);
        isUseWapProxy = o.optBoolean(Key_Setting_UseWapProxy,isUseWapProxy);
        isSaveHistory = o.optBoolean(Key_Setting_SaveHistory,isSaveHistory);
    }
    private void initWithPreferences(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // Uses the same fallback pattern as initWithJson, so when none of these keys has been
        // saved yet, the defaults apply.
        mUA = sp.getString(Key_Setting_UA,mUA);
        if(TextUtils.isEmpty(mUA)) mUA = Default_BrowserWindow_UA;
        mProxyIp = sp.getString(Key_Setting_ProxyIp,mProxyIp);
        mProxyPort = sp.getInt(Key_Setting_ProxyPort,mProxyPort);
        mProxyUserName = sp.getString(Key_Setting_ProxyUserName,mProxyUserName);
        mProxyPassword = sp.getString(Key_Setting_ProxyPassword,mProxyPassword);
        isUseWapProxy = sp.getBoolean(Key_Setting_UseWapProxy,isUseWapProxy);
        isSaveHistory = sp.getBoolean(Key_Setting_SaveHistory,isSaveHistory);
    }

    public void saveToPreferences(Context c){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // SharedPreferences treats a null string as removing that key, and apply writes to disk
        // asynchronously.
        sp.edit()
                .putString(Key_Setting_UA,mUA)
                .putString(Key_Setting_ProxyIp,mProxyIp)
                .putInt(Key_Setting_ProxyPort,mProxyPort)
                .putString(Key_Setting_ProxyUserName,mProxyUserName)
                .putString(Key_Setting_ProxyPassword,mProxyPassword)
                .putBoolean(Key_Setting_UseWapProxy,isUseWapProxy)
                .putBoolean(Key_Setting_SaveHistory,isSaveHistory)
                .apply();
    }

    public void setProxy(boolean wapProxy) {
        this.isUseWapProxy = wapProxy;
        // Choosing the WAP proxy clears every manual proxy field, and the manual setter below
        // clears the WAP flag, so these setters never leave both modes set.
        this.mProxyIp = null;
        this.mProxyPort = -1;
        this.mProxyUserName = null;
        this.mProxyPassword = null;
        // Re-applies the proxy on the window's web core right away; setUA and setSaveHistory make
        // no such call and only change the fields.
        zdWindow.webCore.refreshProxy();
    }
    public void setProxy(String ip,int port){
        setProxy(ip, port, null,null);
    }
    public void setProxy(String ip,int port,String name,String pwd){
        // A manual proxy turns the WAP flag off; the two-argument overload passes null name and
        // password, leaving the credentials unset.
        this.isUseWapProxy = false;
        this.mProxyIp = ip;
        this.mProxyPort = port;
        this.mProxyUserName = name;
        this.mProxyPassword = pwd;
        zdWindow.webCore.refreshProxy();
    }

    public JSONObject toJSON(){
        try{
            // org.json drops a key whose value is null, so unset proxy strings are left out and
            // read back as null through the fallbacks in initWithJson.
            return new JSONObject()
                    .put(Key_Setting_UA,mUA)
                    .put(Key_Setting_ProxyIp,mProxyIp)
                    .put(Key_Setting_ProxyPort,mProxyPort)
                    .put(Key_Setting_ProxyUserName,mProxyUserName)
                    .put(Key_Setting_ProxyPassword,mProxyPassword)
                    .put(Key_Setting_UseWapProxy,isUseWapProxy)
                    .put(Key_Setting_SaveHistory,isSaveHistory)
                    ;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public String getProxyIp() {
        return mProxyIp;
    }

    public String getProxyPassword() {
        return mProxyPassword;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public String getProxyUserName() {
        return mProxyUserName;
    }

    public String getUA() {
        return mUA;
    }

    public boolean isSaveHistory() {
        return isSaveHistory;
    }

    public boolean isUseWapProxy() {
        return isUseWapProxy;
    }

    public void setSaveHistory(boolean saveHistory) {
        isSaveHistory = saveHistory;
    }

    public void setUA(String UA) {
        // The value is not checked here, so an empty UA stays empty until a later load replaces it
        // with the default.
        mUA = UA;
    }
}
