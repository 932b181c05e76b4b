/*
 * Runs a plug in a hidden WebView. The WebView loads a local HTML runtime page under the target
 * window's URL and exposes a Java bridge named "ZDJSApi" to it. runPlug takes an idle executor
 * from a shared pool, or makes a new one, fills in the per-run fields, and loads the page on the
 * UI thread. A two-minute timer finishes the run if nothing else does. Bridge calls that finish
 * later store their result in messageResultCache under a callback id, and the page is then told
 * that id. finish reports to the callback, then recycle returns the executor to the pool or
 * destroys its WebView. initOnceBlock should run first so the runtime page file exists; if it is
 * missing, runPlug finishes with an init error.
 */
package com.js.jscom.plug;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvevel.http.FAXHttpUtil;
import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.script.RunPlugScript;
import com.js.jscom.script.RunnableScript;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.BrowserWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JSPlugExecutor {
    /**
     * Idle executors kept for reuse with their WebViews. Access is guarded by locking the list
     * itself: runPlug polls it from any thread, and recycle adds to it on the UI thread.
     */
    private static LinkedList<JSPlugExecutor> pool = new LinkedList<>();
    /**
     * The runtime page lives in the app files directory and is read again on every run, so a
     * rewrite by initOnceBlock affects the next plug.
     */
    private static File JSPLUG_PAGE_FILE = new File(App.getContext().getFilesDir(), "run_plug.html");
    /**
     * Set before the work starts, so a failed first attempt is not retried by later calls.
     */
    private static boolean init = false;

    public static JSPlugExecutor runPlug(RunPlugScript runPlugScript, BrowserWindow browserWindow, String plugCode, List<String> runArgs, RunPlugCallback runPlugCallback) {
        JSPlugExecutor jsPlugExecutor;
        synchronized (pool) {
            jsPlugExecutor = pool.poll();
        }
        if (jsPlugExecutor == null) {
            jsPlugExecutor = new JSPlugExecutor();
        }
        jsPlugExecutor.script = runPlugScript;
        jsPlugExecutor.window = browserWindow;
        jsPlugExecutor.plugCode = plugCode;
        jsPlugExecutor.runArgs = runArgs;
        jsPlugExecutor.callback = runPlugCallback;
        // Results left unclaimed by the previous run in this pooled executor would otherwise reach
        // the new page under a reused callback id.
        jsPlugExecutor.messageResultCache.clear();
        // Starts the timeout and loads the page asynchronously, so the returned executor may not
        // have its page loaded yet.
        jsPlugExecutor.runPlug();
        return jsPlugExecutor;
    }

    /**
     * Copies the bundled asset only when the file is missing, then overwrites the file with a
     * downloaded page. Any exception is printed, and whatever was written before the failure stays
     * in place.
     */
    public static void initOnceBlock() {
        if (init) return;
        init = true;
        try {
            if (!JSPLUG_PAGE_FILE.exists()) {
                copyAssetPlugRuntimeToData();
            }
            
            // The system property points the runtime host elsewhere (tests and local runs: this machine).
            String html = FAXHttpUtil.reqForGet(System.getProperty("jscom.plugRuntimeHost", "http://203.0.113.10:8080") + "/app/run_plug.html");
            // If the download throws, this point is never reached and the asset copy made above
            // remains the runtime page. The page is written with the default charset, and runPlug
            // reads it back as UTF-8.
            FileOutputStream plugHtmlOs = new FileOutputStream(JSPLUG_PAGE_FILE);
            try {
                plugHtmlOs.write(html.getBytes());
            } finally {
                plugHtmlOs.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void copyAssetPlugRuntimeToData() throws Exception {
        InputStream plugHtmlIs = App.getContext().getAssets().open("run_plug.html");
        FileOutputStream plugHtmlOs = new FileOutputStream(JSPLUG_PAGE_FILE);
        try {
            MyUtils.copyStream(plugHtmlIs, plugHtmlOs);
        } finally {
            // Both streams are closed even when the copy throws.
            plugHtmlIs.close();
            plugHtmlOs.close();
        }
    }

    //要执行到主线程
    private void initWebView() {
        webView = new WebView(MainActivity.getInstance());
        webView.setWebViewClient(new JSPlugWebViewClient());
        webView.setWebChromeClient(new JSPlugWebChromeClient());
        // The same bridge name appears in the javascript: URL built by sendMessageToWebView.
        webView.addJavascriptInterface(new JSPlugJavascriptInterface(this), "ZDJSApi");
        WebSettings webSetting = webView.getSettings();
        // 让WebVIew支持JS
        webSetting.setJavaScriptEnabled(true);
        // 数据库
        webSetting.setDatabaseEnabled(true);
        // 启用WebStorage存储API
        webSetting.setDomStorageEnabled(true);
    }

    WebView webView;
    BrowserWindow window;
    RunPlugScript script;
    RunPlugCallback callback;
    String plugCode;
    List<String> runArgs;
    /**
     * Callback id to result text. sendMessageToWebView writes entries from worker threads, and
     * peakMessageResult reads each one and removes it.
     */
    HashMap<Long, String> messageResultCache = new HashMap<>();

    private JSPlugExecutor() {
    }


    public void finish(String msgForShow) {
        // Read into a local so the null check and the call see the same value even if recycle
        // clears the field in between.
        RunPlugCallback callback = this.callback;
        if (callback != null) {
            callback.onRunPlugFinish(msgForShow);
        }
        recycle();
    }

    /**
     * Cancels the timeout and clears the callback at once, so later state updates and a second
     * finish no longer reach the caller. The pooling or destroying itself is posted to the UI
     * thread.
     */
    public void recycle() {
        MainActivity.getInstance().getUiHandler().removeCallbacks(autoFinish);
        this.callback = null;
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (pool) {
                        // At most six idle executors are kept; for example, a seventh one being
                        // recycled has its WebView destroyed and is not pooled.
                        if (pool.size() < 6) {
                            pool.add(JSPlugExecutor.this);
                            webView.loadUrl("about:blank");//避免内存泄露
                        } else {
                            webView.destroy();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Restarts the two-minute timer rather than adding a second one. It is called when a run
     * starts and again for each bridge runScript call, so every script request pushes the deadline
     * back.
     */
    public void startAutoRecycle() {
        MainActivity.getInstance().getUiHandler().removeCallbacks(autoFinish);
        MainActivity.getInstance().getUiHandler().postDelayed(autoFinish, AutoRecycleTime);
    }

    /**
     * Two minutes, 120000 ms.
     */
    private static long AutoRecycleTime = TimeUnit.MINUTES.toMillis(2);
    private Runnable autoFinish = new Runnable() {
        @Override
        public void run() {
            finish("插件超时");
        }
    };

    /**
     * A pooled executor reuses its WebView; a new one creates it lazily here, because WebView
     * creation must happen on the UI thread.
     */
    private void runPlug() {
        startAutoRecycle();
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    initWebView();
                }
                InputStream is;
                try {
                    is = new FileInputStream(JSPLUG_PAGE_FILE);
                    String runPlugHtml = MyUtils.readInputStream(is);
                    is.close();
                    Log.i("ZDScriptFactory", "runPlug: run_plug.html length=" + runPlugHtml.length());
                    // Using the window's URL as the base makes the page's relative links and
                    // origin match the page being worked on.
                    String baseUrl = window.getUrl();
                    Log.i("ZDScriptFactory", "runPlug: baseUrl=" + baseUrl);
                    webView.loadDataWithBaseURL(baseUrl, runPlugHtml, "text/html", "UTF-8", baseUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A read or load failure ends the run at once, which also recycles this
                    // executor.
                    finish("插件初始化异常");
                }
            }
        });
    }

    /**
     * Only the id goes into the URL; the page pulls the text itself through peakMessageResult. For
     * example, id 42 becomes javascript:ZDJSApi.onMessage(42). The cache is written before the
     * post so the value is ready when the page asks.
     */
    public void sendMessageToWebView(final long callbackId, String msgResult) {
        messageResultCache.put(callbackId, msgResult);
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:ZDJSApi.onMessage(" + callbackId + ")");
            }
        });
    }

    /**
     * Callback the caller passes to runPlug: the run's final message, scripts the plug asks to
     * run, and state text the plug sets.
     */
    public interface RunPlugCallback {
        void onRunPlugFinish(String msgForShow);

        void doRunScript(RunnableScript script);

        void onUpdateState(String state);
    }

    public class JSPlugWebViewClient extends WebViewClient {
        private JSPlugWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels every navigation the page would start, so the runtime page
            // stays loaded for the whole run.
            return true;
        }
    }

    public class JSPlugWebChromeClient extends WebChromeClient {
        private JSPlugWebChromeClient() {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.i("ZDScriptFactory", "JSConsole: " + consoleMessage.message() + " line:" + consoleMessage.lineNumber() + " source:" + consoleMessage.sourceId());
            // Console output is only logged under the same tag as runPlug; returning true marks it
            // as handled.
            return true;
        }
    }
}
