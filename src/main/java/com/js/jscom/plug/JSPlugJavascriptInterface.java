/*
 * The Java object the plug runtime page sees as ZDJSApi. Its annotated methods are called by the
 * WebView on its bridge thread, not the UI thread. Getters read the executor's window, current
 * page or script, and temporary values are shared through maps keyed by scope. Network requests
 * and script runs are asynchronous: the page passes a callbackId, the work runs elsewhere, and the
 * outcome goes to executor.sendMessageToWebView, after which the page collects the text with
 * peakMessageResult. Window-level calls index into the activity's window list.
 */
package com.js.jscom.plug;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.lanvevel.http.RequestFactory;
import com.lanvevel.task.HttpSignedAsyncTask;
import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.script.ChangeScript;
import com.js.jscom.script.RunnableScript;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.script.util.ScriptStateUtil;
import okhttp3.HttpUrl;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.WebCoreHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.entity.mime.content.ContentBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import json.JSONObjectFixed;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

class JSPlugJavascriptInterface {
    public JSPlugJavascriptInterface(JSPlugExecutor jsPlugExecutor) {
        this.executor = jsPlugExecutor;
    }

    @JavascriptInterface
    public String getHtml() {
        return executor.window.getNowPage().getHtml();
    }

    @JavascriptInterface
    public void setHtml(String html) {
        executor.window.getNowPage().setHtml(html);
        BrowserWindow window = MainActivity.getInstance().getShowingWindow();
        // The page content is always replaced, but the screen is refreshed only when the plug's
        // window is the one being shown.
        if (executor.window == window) {
            MainActivity.getInstance().refreshNowPageForce(window);
        }
    }

    @JavascriptInterface
    public String getUrl() {
        return executor.window.getNowPage().getUrl();
    }

    @JavascriptInterface
    public String getTitle() {
        return executor.window.getNowPage().getTitle();
    }

    @JavascriptInterface
    public String getWindowName() {
        return executor.window.getWindowName();
    }

    @JavascriptInterface
    public String getWindowId() {
        // Ids are hash codes, so the same window, script list or script object gives the same id
        // for as long as it lives in the process.
        return executor.window.hashCode() + "";
    }

    @JavascriptInterface
    public String getScriptListId() {
        return executor.window.getScriptManager().hashCode() + "";
    }

    @JavascriptInterface
    public String getScriptId() {
        return executor.script.hashCode() + "";
    }

    private static final String TMP_VALUE_SCOPE_SCRIPT = "script";
    private static final String TMP_VALUE_SCOPE_SCRIPT_LIST = "scriptList";
    private static final String TMP_VALUE_SCOPE_WINDOW = "window";

    /**
     * Shared by all executors. Weak keys let a script's, list's or window's values be dropped once
     * that object is no longer referenced elsewhere; the app-context entry persists for the
     * process.
     */
    private static final WeakHashMap<Object, HashMap<String, String>> TMP_VALUE_MAP = new WeakHashMap<>();

    /**
     * Any scope other than the three names, including null, falls back to the application context,
     * a global scope. For example, "window" gives the executor's window map and "foo" gives the
     * global map. A missing map is created and stored on first use.
     */
    private HashMap<String, String> getScopeMap(String scope) {
        Object scopeObj = App.getContext();
        if(TMP_VALUE_SCOPE_SCRIPT.equals(scope)){
            scopeObj = executor.script;
        }
        if(TMP_VALUE_SCOPE_SCRIPT_LIST.equals(scope)){
            scopeObj = executor.window.getScriptManager();
        }
        if(TMP_VALUE_SCOPE_WINDOW.equals(scope)){
            scopeObj = executor.window;
        }
        HashMap<String, String> map = TMP_VALUE_MAP.get(scopeObj);
        if(map != null){
            return map;
        }
        map = new HashMap<>();
        TMP_VALUE_MAP.put(scopeObj, map);
        return map;
    }

    @JavascriptInterface
    public String getTmpValue(String key, String scope) {
        // Returns null when the key was never set in that scope.
        return getScopeMap(scope).get(key);
    }

    @JavascriptInterface
    public void setTmpValue(String key, String value, String scope) {
        getScopeMap(scope).put(key, value);
    }

    @JavascriptInterface
    public String removeTmpValue(String key, String scope) {
        // Returns the removed value, or null if there was none.
        return getScopeMap(scope).remove(key);
    }

    @JavascriptInterface
    public String getPlugCode() {
        return executor.plugCode;
    }

    @JavascriptInterface
    public String getRunArgsJSON() {
        try {
            // A null or empty list gives "[]"; for example, the args a and b give ["a","b"].
            return executor.runArgs == null || executor.runArgs.size() == 0 ? "[]" : new JSONArray(executor.runArgs).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "[]";
    }

    /**
     * Eight threads shared by reqGet and every ReqTask across all executors, so at most eight plug
     * requests run at once.
     */
    private static ExecutorService ReqExecutor = Executors
            .newFixedThreadPool(8);

    @JavascriptInterface
    public void reqGet(final long callbackId, final String url, final String encoding) {
        //必须异步
        ReqExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String newUrl = url;
                    try {
                        // A relative url is resolved against the window's current URL; for
                        // example, /img/a.png becomes that path on the window's host.
                        if (!newUrl.startsWith("http:") && !newUrl.startsWith("https://")) {
                            HttpUrl httpUrl = HttpUrl.parse(executor.window.getUrl());
                            newUrl = httpUrl.resolve(url).toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Request request = new Request.Builder()
                            .url(WebCoreHelper.getFixedURIForRequest(newUrl).toString())
                            .get().build();
                    // The request goes through the window's own web core instead of a separate
                    // client.
                    InputStream is = executor.window.getWebCore().executeForInputStream(request);
                    byte[] bs = MyUtils.getBytesFromInputStream(is);
                    // Base64 with NO_WRAP gives one line with no line breaks.
                    if ("base64".equals(encoding)) {
                        executor.sendMessageToWebView(callbackId, Base64.encodeToString(bs, Base64.NO_WRAP));
                        return;
                    }
                    String charset = "UTF-8";
                    // Everything after "charset=" is taken and uppercased. For example,
                    // "text/html; charset=gbk" decodes as GBK, while "charset=gbk; x" gives "GBK;
                    // X", which throws and ends in the empty reply below. With no charset, UTF-8
                    // is used.
                    if (encoding != null && encoding.contains("charset=")) {
                        charset = encoding.split("charset=")[1].toUpperCase();
                    }
                    executor.sendMessageToWebView(callbackId, new String(bs, charset));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure still sends an empty string, so the page's callback for this
                    // id always fires.
                    executor.sendMessageToWebView(callbackId, "");
                }
            }
        });
    }

    @JavascriptInterface
    public void reqApi(long callbackId, String reqInfo) {
        try {
            JSONObject json = new JSONObject(reqInfo);
            // Defaults to GET; any method other than POST is sent as GET.
            String method = json.optString("method", "GET").toUpperCase();
            String url = json.optString("url");
            try {
                if (!url.startsWith("http:") && !url.startsWith("https://")) {
                    HttpUrl httpUrl = HttpUrl.parse(executor.window.getUrl());
                    url = httpUrl.resolve(url).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject data = json.optJSONObject("data");
            String formType = json.optString("contentType");
            ArrayList<NameValuePair> dataPairs = new ArrayList<NameValuePair>();
            if (data != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> it = data.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // optString turns numbers and nested values into their text, so every field is
                    // sent as a string.
                    String val = data.optString(key);
                    dataPairs.add(new BasicNameValuePair(key, val));
                }
            }
            HttpRequestBase httpRequestBase;
            // Multipart is used only for POST with contentType exactly "multipart/form-data". Each
            // field becomes a UTF-8 text part, and a field whose part fails to build is skipped.
            if ("POST".equals(method) && "multipart/form-data".equals(formType)) {
                LinkedHashMap<String, ContentBody> postData = new LinkedHashMap<>();
                for (NameValuePair nvp : dataPairs) {
                    try {
                        postData.put(nvp.getName(), new StringBody(nvp.getValue(), Charset.forName("UTF-8")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                httpRequestBase = RequestFactory.createPost(url, postData);
            } else if ("POST".equals(method)) {
                httpRequestBase = RequestFactory.createPost(url, dataPairs);
            } else {
                httpRequestBase = RequestFactory.createGet(url, dataPairs);
            }
            new ReqTask(httpRequestBase, executor, callbackId).execute();
        } catch (Exception e) {
            // A malformed request or build failure replies with an error object, so the page still
            // hears back for this id.
            JSONObjectFixed resJson = new JSONObjectFixed();
            resJson.put("error", "程序异常");
            executor.sendMessageToWebView(callbackId, resJson.toString());
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void finish(String msgForShow) {
        executor.finish(msgForShow);
    }

    @JavascriptInterface
    public void setPlugState(String state) {
        // After finish or recycle the callback is null, so state updates sent late are dropped.
        JSPlugExecutor.RunPlugCallback callback = executor.callback;
        if (callback != null) {
            callback.onUpdateState(state);
        }
    }

    @JavascriptInterface
    public String peakMessageResult(long callbackId) {
        String json = executor.messageResultCache.get(callbackId);
        executor.messageResultCache.remove(callbackId);
        return json;
    }

    @JavascriptInterface
    public void runScript(final long callbackId, String scriptCodeOrScriptFilePath) {
        executor.startAutoRecycle();
        try {
            // A script that is not a RunnableScript fails this cast and, like a parse failure,
            // gets the parse-failed reply below.
            RunnableScript runScript = (RunnableScript) ZDScriptFactory.createScript(scriptCodeOrScriptFilePath);
            runScript.setRunningListener(new RunnableScript.RunningListener() {
                private boolean called = false;

                @Override
                public void onRunFinish(RunnableScript script, ZDScriptManager scriptManager) {
                    ScriptStateUtil.ScriptState scriptState = ScriptStateUtil.getStateEnum(script.state);
                    if (scriptState != ScriptStateUtil.ScriptState.Executing) {
                        JSONObjectFixed resJson = new JSONObjectFixed();
                        resJson.put("msg", script.state);
                        executor.sendMessageToWebView(callbackId, resJson.toString());
                        called = true;
                    }
                }

                @Override
                public void onExecutingFinish(RunnableScript script, ZDScriptManager scriptManager) {
                    if (called) return;
                    JSONObjectFixed resJson = new JSONObjectFixed();
                    resJson.put("msg", script.state);
                    executor.sendMessageToWebView(callbackId, resJson.toString());
                }

                @Override
                public void onPreRun(RunnableScript script) {
                    if (script instanceof ChangeScript) {
                        executor.recycle();
                        if (script.getRunningListener() == this) {
                            script.setRunningListener(null);
                        }
                    }
                }
            });
            JSPlugExecutor.RunPlugCallback callback = executor.callback;
            if (callback != null) {
                // If the run has already ended and the callback is null, the script is not run and
                // the page gets no reply for this id.
                callback.doRunScript(runScript);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSONObjectFixed resJson = new JSONObjectFixed();
            resJson.put("msg", "脚本解析失败");
            executor.sendMessageToWebView(callbackId, resJson.toString());
        }
    }

    @JavascriptInterface
    public int getWindowCount() {
        return MainActivity.getInstance().getAllWindowsCount();
    }

    @JavascriptInterface
    public int getCurrentWindowIndex() {
        return MainActivity.getInstance().getWindowIndex(executor.window);
    }

    @JavascriptInterface
    public int getShowingWindowIndex() {
        return MainActivity.getInstance().getShowingWindowIndex();
    }

    @JavascriptInterface
    public String getWindowName(int windowIndex) {
        // Unlike the no-argument getWindowName, which names this plug's window, this reads any
        // window by its position in the activity's list.
        return MainActivity.getInstance().getAllWindows().get(windowIndex).getWindowName();
    }

    @JavascriptInterface
    public void setWindowName(int windowIndex, String windowName) {
        MainActivity.getInstance().getAllWindows().get(windowIndex).setWindowName(windowName);
    }

    @JavascriptInterface
    public String getWindowUA(int windowIndex) {
        return MainActivity.getInstance().getAllWindows().get(windowIndex).getSetting().getUA();
    }

    @JavascriptInterface
    public void setWindowUA(int windowIndex, String ua) {
        MainActivity.getInstance().getAllWindows().get(windowIndex).getSetting().setUA(ua);
    }

    @JavascriptInterface
    public void setWindowProxy(int windowIndex, String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
        // The proxy settings are passed to the chosen window's settings as given, with no checks
        // here.
        MainActivity.getInstance().getAllWindows().get(windowIndex).getSetting().setProxy(proxyHost, proxyPort, proxyUser, proxyPass);
    }

    @JavascriptInterface
    public void closeWindow(final int windowIndex) {
        final MainActivity mainActivityZDLLQ = MainActivity.getInstance();
        // The index is resolved when the UI thread runs the task, not when the page calls this
        // method.
        mainActivityZDLLQ.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivityZDLLQ.closeWindow(mainActivityZDLLQ.getAllWindows().get(windowIndex));
            }
        });
    }

    @JavascriptInterface
    public void exitApp() {
        // Finishing the activity must happen on the UI thread, hence the post.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getInstance().finish();
            }
        });
    }

    private JSPlugExecutor executor;

    /**
     * Sends a built request on the shared pool and turns its outcome into a message for the page
     * under the given callback id.
     */
    public static class ReqTask extends HttpSignedAsyncTask<String> {
        long callbackId;
        JSPlugExecutor executor;

        public ReqTask(HttpRequestBase httpRequestBase, JSPlugExecutor executor, long callbackId) {
            super(App.getContext(), httpRequestBase);
            this.callbackId = callbackId;
            this.executor = executor;
        }

        @Override
        public void executeOnExecutor() {
            // Uses ReqExecutor instead of the task's default executor, so these requests count
            // toward the same eight-thread limit as reqGet.
            super.executeOnExecutor(ReqExecutor, new Void[]{});
        }

        @Override
        public void onPostExecuteSuc(String result) {
            executor.sendMessageToWebView(callbackId, result);
        }

        @Override
        public void onPostExecuteFail(String msg) {
            // Failures are wrapped as {"error": msg}, the same shape reqApi sends when building
            // the request fails.
            JSONObjectFixed resJson = new JSONObjectFixed();
            resJson.put("error", msg);
            executor.sendMessageToWebView(callbackId, resJson.toString());
        }

        @Override
        public String instanceObject(String json) throws Exception {
            return json;
        }
    }
}
