/*
 * Saves open browser windows as JSON files in a cache directory and rebuilds them later. Save
 * requests are queued on one background HandlerThread. Its handler writes each window to a file
 * named after the window's hashCode, holding the window's index, name, current page, scripts,
 * cookies and settings. On restore, each file is parsed back into a BrowserWindow, the windows are
 * ordered by their saved index, and all cache files are then deleted.
 */
package com.js.jscom.window;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.js.jscom.App;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.utils.MyUtils;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserWindowCacheHelper {
    private static final String WINDOWS_CACHE_DIR_NAME = "windows_cache_dir";


    /**
     * It is started in the static block below, so its looper exists before the first
     * WindowCacheThreadHandler binds to it.
     */
    private static HandlerThread handlerThread = new HandlerThread("BrowserWindowCacheHelper");
    private static Handler zdWindowCacheThreadHandler;
    private static final String CACHE_KEY_WINDOW_INDEX = "index";
    private static final String CACHE_KEY_WINDOW_NAME = "name";
    private static final String CACHE_KEY_WINDOW_PAGE = "page";
    private static final String CACHE_KEY_WINDOW_SCRIPTS = "scripts";
    private static final String CACHE_KEY_WINDOW_COOKIES = "cookies";
    private static final String CACHE_KEY_WINDOW_SETTING = "setting";

    static {
        handlerThread.start();
    }
    /**
     * Creates the handler on first use; synchronized so that two first calls at the same time
     * cannot create two handlers on the same thread.
     */
    public static synchronized Handler getHandler(){
        if (zdWindowCacheThreadHandler == null) {
            zdWindowCacheThreadHandler = new WindowCacheThreadHandler();
        }
        return zdWindowCacheThreadHandler;
    }

    public static void saveWindowToCacheInBg(BrowserWindow window){
        Handler h = getHandler();
        // The window's hashCode is the message code, so a save already queued for this window
        // absorbs the new request. That message reads the window only when it runs, so it still
        // writes the latest state.
        if (h.hasMessages(window.hashCode())) return;
        h.sendMessage(Message.obtain(h,window.hashCode(),window));
    }

    public static void saveWindowToCache(BrowserWindow window) {
        try{
            JSONArray cookies = new JSONArray();
            for(Cookie c:window.getCookieStore().getCookies()){
                // Each cookie keeps only its name, value and domain, as a three-element array such
                // as ["sid","abc","example.com"]; path, expiry and other attributes are not saved.
                cookies.put(new JSONArray(Arrays.asList(c.getName(), c.getValue(), c.getDomain())));
            }

            JSONObject o = new JSONObject();
            o.put(CACHE_KEY_WINDOW_INDEX,window.getWindowIndex());
            o.put(CACHE_KEY_WINDOW_NAME,window.getWindowName());
            o.put(CACHE_KEY_WINDOW_PAGE,window.getNowPage().toJSON());
            o.put(CACHE_KEY_WINDOW_SCRIPTS,window.getScriptManager().toStringWithInfo());
            o.put(CACHE_KEY_WINDOW_COOKIES,cookies);
            // If the setting's toJSON returns null, org.json's put removes this key, and on
            // restore optJSONObject reads null for it.
            o.put(CACHE_KEY_WINDOW_SETTING,window.getSetting().toJSON());
            File windows_dir_file = new File(App.getAppDateDir(),WINDOWS_CACHE_DIR_NAME);
            windows_dir_file.mkdirs();
            // Each window object gets one file, e.g. hashCode 12345 gives "window_12345", so
            // saving the same window again overwrites its earlier file.
            FileOutputStream file = new FileOutputStream(new File(windows_dir_file,"window_"+window.hashCode()));
            MyUtils.writeOutputStream(o.toString(),file);
            file.close();
            System.gc();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static ArrayList<BrowserWindow> fetchCachedWindowsAndClearCache(){
        // Keyed by the saved window index so values() comes out in ascending index order; when two
        // files share an index, only the one read last is kept. A file whose parse throws adds no
        // window.
        TreeMap<Integer,BrowserWindow> windows = new TreeMap<>();
        File windows_dir_file = new File(App.getAppDateDir(),WINDOWS_CACHE_DIR_NAME);
        if(windows_dir_file.exists()){

            File[] files = windows_dir_file.listFiles();
            // listFiles returns null when the path cannot be listed as a directory, and this early
            // return leaves the cache files in place.
            if (files == null) return new ArrayList<>();
            int k = files.length;
            FileInputStream fis = null;
            for (int i = 0;i < k;i++){
                try {
                    fis = new FileInputStream(files[i]);
                    String jsonString = MyUtils.readInputStream(fis);
                    JSONObject jo = new JSONObject(jsonString);
                    WebPage p = WebPage.valueOf(jo.optJSONObject(CACHE_KEY_WINDOW_PAGE));
                    String name = jo.optString(CACHE_KEY_WINDOW_NAME,null);
                    ZDScriptManager sm = ZDScriptManager.valueOf(jo.optString(CACHE_KEY_WINDOW_SCRIPTS));

                    // If the cookies array is missing, the exception leaves cs null and the window
                    // is still created.
                    BasicClientCookie[] cs = null;
                    try {
                        JSONArray cookies = jo.optJSONArray(CACHE_KEY_WINDOW_COOKIES);
                        cs = new BasicClientCookie[cookies.length()];
                        for(int j = 0;j < cookies.length();j++){
                            JSONArray ja = cookies.getJSONArray(j);
                            cs[j] = new BasicClientCookie(ja.getString(0),ja.getString(1));
                            cs[j].setDomain(ja.getString(2));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    windows.put(jo.optInt(CACHE_KEY_WINDOW_INDEX),BrowserWindow.createWindow(name,p,sm,cs,jo.optJSONObject(CACHE_KEY_WINDOW_SETTING)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(fis != null){try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }}
            }
        }
        // Runs even when the directory did not exist, and deletes every file whether or not it
        // parsed, so an unreadable entry is dropped rather than tried again.
        clearCachedWindow();
        return new ArrayList<>(windows.values());
    }

    public static void clearCachedWindow() {
        File windows_dir_file = new File(App.getAppDateDir(),WINDOWS_CACHE_DIR_NAME);
        if(windows_dir_file.exists()){

            File[] files = windows_dir_file.listFiles();
            if (files == null) return;
            for(File f : files){
                f.delete();
            }
        }
    }

    /**
     * Bound to the shared handlerThread's looper, so handleMessage and every file write run on
     * that one background thread in queue order.
     */
    public static class WindowCacheThreadHandler extends Handler{

        public WindowCacheThreadHandler() {
            super(handlerThread.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            try{
                saveWindowToCache((BrowserWindow) msg.obj);
            }catch(Exception e){e.printStackTrace();}

        }
    }

}
