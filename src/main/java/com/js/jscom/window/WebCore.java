/*
 * Loads pages for one browser window over HTTP or from local files. A load method cancels the
 * running load, wraps a LoadCallable in a LoadTask and runs it on a static thread pool that all
 * instances share. The callable reads a local file or sends a POST or GET with retries. execute()
 * runs the OkHttp call, decompresses the body and reads it into a RequestResult, which becomes a
 * WebPage. When the task finishes, done() puts the page into the window's page chain, starts any
 * redirect load and tells the listener. Cookies pass between OkHttp and the window's CookieStore,
 * and the proxy comes from the window settings.
 */
package com.js.jscom.window;

import android.util.Log;

import com.js.jscom.App;
import com.js.jscom.CrashReport;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.utils.ApnManager;
import com.js.jscom.utils.AppCrashHandler;
import com.js.jscom.utils.MyUtils;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebCore {

    private final static String TAG = "fax";

    /**
     * Bodies whose declared length is above this many bytes are not read. For example, 600000 is
     * skipped; an unknown length of -1 is still read.
     */
    final static int maxEntityLength = 500_000;

    /**
     * 线程池, 处理http请求
     */
    private static ExecutorService ThreadPool = Executors.newFixedThreadPool(SettingActivity.getMutiLoadCount(), new ThreadFactory() {
        // The pool is static, so every WebCore instance shares it, and its size is read from the
        // setting once, when the class loads. Each thread comes from the default factory and gets
        // AppCrashHandler.ignoreExcepHandler as its uncaught-exception handler.
        ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        @Override
        public Thread newThread(Runnable r) {
            Thread t = defaultFactory.newThread(r);
            t.setUncaughtExceptionHandler(AppCrashHandler.ignoreExcepHandler);
            return t;
        }
    });

    /**
     * The most recent task passed to startExecute. stopLoading cancels it and isLoadingCancel
     * reads its state.
     */
    LoadTask loadTask;

    private BrowserWindow zdWindow;

    /**
     * Replaced by refreshProxy with a copy that keeps the cookie jar and redirect settings but has
     * a new proxy.
     */
    private OkHttpClient httpClient;

    private CookieStore cookieStore;

    static {
        try {
            // Gets a TLS context and initialises it with the default key managers, trust managers
            // and randomness; a failure is only logged.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(TAG, "ssl instance error!!");
        }
    }

    /**
     * zdWindow must be set before init(), because init calls refreshProxy, which reads this
     * window's settings.
     */
    public WebCore(BrowserWindow win) {
        zdWindow = win;
        cookieStore = new CookieStore(win);
        init();
    }

    /**
     * Holds the last request handed to execute().
     */
    private Request currentRequest;

    private void init() {
        // newBuilder() derives from the shared client, so the two share its connection pool and
        // dispatcher. Redirects are followed, including between http and https.
        httpClient = OkHttpHelper.getClient().newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .cookieJar(new CookieJar() {
                // Cookies that responses set go into the window's store; requests send the ones
                // that match. A cookie set for a domain is stored with a leading dot.
                @Override
                public void saveFromResponse(HttpUrl url, List<okhttp3.Cookie> cookies) {
                    for (okhttp3.Cookie c : cookies) {
                        BasicClientCookie ck = new BasicClientCookie(c.name(), c.value());
                        // A host-only cookie keeps its bare host; a domain cookie gets the dot,
                        // which loadForRequest later reads back to restore the same kind.
                        ck.setDomain(c.hostOnly() ? c.domain() : "." + c.domain());
                        ck.setPath(c.path());
                        ck.setSecure(c.secure());
                        // Only persistent cookies get an expiry date, so session cookies stay in
                        // the store until it is cleared.
                        if (c.persistent()) ck.setExpiryDate(new Date(c.expiresAt()));
                        cookieStore.addCookie(ck);
                    }
                }

                @Override
                public List<okhttp3.Cookie> loadForRequest(HttpUrl url) {
                    List<okhttp3.Cookie> list = new ArrayList<>();
                    // Expired cookies are removed from the store before each request is matched.
                    cookieStore.clearExpired(new Date());
                    for (Cookie c : cookieStore.getCookies()) {
                        try {
                            okhttp3.Cookie.Builder b = new okhttp3.Cookie.Builder().name(c.getName()).value(c.getValue());
                            // For example, a stored domain of ".example.com" becomes a domain
                            // cookie for "example.com" and its subdomains, while a domain without
                            // the dot matches only that exact host.
                            if (c.getDomain().startsWith(".")) b.domain(c.getDomain().substring(1));
                            else b.hostOnlyDomain(c.getDomain());
                            // The path is set only when it starts with "/"; otherwise the builder
                            // keeps its default path.
                            if (c.getPath() != null && c.getPath().startsWith("/")) b.path(c.getPath());
                            if (c.isSecure()) b.secure();
                            // build() throws when a required field is missing or invalid; the
                            // catch below then drops that cookie and keeps going with the rest.
                            okhttp3.Cookie ck = b.build();
                            if (ck.matches(url)) list.add(ck);
                        } catch (Exception e) {
                        }
                    }
                    return list;
                }
            })
            .build();
        refreshProxy();
    }

    /**
     * A custom proxy host takes precedence over the WAP proxy. If neither applies, the proxy is
     * null and the client's proxy selector decides. On any exception the stack trace is printed
     * and the previous client stays in use.
     */
    public void refreshProxy() {
        try {
            BrowserWindowSetting set = zdWindow.getSetting();
            String proxyHost = set.getProxyIp();
            int proxyPort = set.getProxyPort();
            Proxy proxy = null;
            Authenticator auth = Authenticator.NONE;
            
            if (proxyHost != null && proxyHost.length() > 0) {
                if (App.LOG) Log.d(TAG, "Use custom proxy:" + proxyHost + ":" + proxyPort);
                proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, proxyPort));
                final String user = set.getProxyUserName(), pwd = set.getProxyPassword();
                if (user != null && user.length() > 0) {
                    // When the rejected request already carried Proxy-Authorization, null is
                    // returned, so the same credentials are not sent again in a loop. Otherwise
                    // the request is retried with Basic credentials, and a null password is sent
                    // as empty.
                    auth = (route, response) -> response.request().header("Proxy-Authorization") != null ? null
                            : response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(user, pwd == null ? "" : pwd)).build();
                }
            } else if (set.isUseWapProxy()) {
                ApnManager apn = new ApnManager(zdWindow.getActivity());
                // The APN proxy is used only on a WAP network and only when it reports a non-empty
                // host.
                if (apn.isWapNetwork()) {
                    String host = apn.getProxy();
                    if (host != null && host.length() > 0) {
                        if (App.LOG) Log.d(TAG, "UseWapProxy:" + host + ":" + apn.getProxyPort());
                        proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, apn.getProxyPort()));
                    }
                }
            }
            httpClient = httpClient.newBuilder().proxy(proxy).proxyAuthenticator(auth).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Replaces the whole store: existing cookies are cleared first, then the array is added.
     */
    public void setCookiesAndClear(Cookie[] ckArr) {
        CookieStore ckStore = getCookieStore();
        ckStore.clear();
        ckStore.addCookiesImpl(ckArr);
    }

    /**
     * 加载链接
     */
    public void loadUrl(String url) {
        // Each public load method cancels the running task first, so at most one task per instance
        // is tracked in loadTask.
        stopLoading();
        startExecute(new LoadTask(new LoadCallable(this, url, false), null));
    }

    public void loadUrl(String url, List<NameValuePair> postData) {
        stopLoading();
        startExecute(new LoadTask(new LoadCallable(this, url, postData, false), null));
    }

    public void post(String url, List<NameValuePair> pairlist) {
        stopLoading();
        startExecute(new LoadTask(new LoadCallable(this, url, pairlist, true), null));
    }

    public void loadUrl(String url, LoadListener listener) {
        stopLoading();
        startExecute(new LoadTask(new LoadCallable(this, url, false), listener));
    }

    public void loadUrl(String url, List<NameValuePair> postData, LoadListener listener) {
        stopLoading();
        startExecute(new LoadTask(new LoadCallable(this, url, postData, false), listener));
    }

    public void post(String url, List<NameValuePair> pairlist, LoadListener listener) {
        stopLoading();
        startExecute(new LoadTask(new LoadCallable(this, url, pairlist, true), listener));
    }

    /**
     * 开始执行
     */
    public void startExecute(LoadTask task) {
        loadTask = task;
        zdWindow.setProgress(BrowserWindow.Progress_Start);
        // execute() returns at once; the work and LoadTask.done() run later on a pool thread.
        ThreadPool.execute(task);
    }

    /**
     * 停止加载
     */
    public void stopLoading() {
        if (loadTask != null) {
            // Passing true interrupts the running thread. The interrupt checks in call(),
            // execute() and readInputStream see it and stop early.
            loadTask.cancel(true);
        }
    }

    /**
     * 是否加载过程中被取消了
     */
    public boolean isLoadingCancel() {
        return loadTask != null && loadTask.isCancelled();
    }

    /**
     * 读取本地文件或缓存的首页, 默认编码为UTF-8
     */
    public RequestResult reqInData(String url) {
        if (App.LOG) Log.d(TAG, "reqInData:"+url);
        RequestResult result = new RequestResult();
        result.setFinalUrl(url);

        try {
            // Status, type and charset default to a successful HTML result; the branches below
            // replace the status and set an error message only when the file cannot be read.
            result.setStatusCode(HttpURLConnection.HTTP_OK);
            result.setContentType("text/html");
            result.setDefaultCharSet("UTF-8");

            if (BrowserWindow.getHomeUrl().equals(url) || (url != null && url.startsWith("file://") && url.contains("home.html"))) {
                String html = App.getCachedHomeFileHTML();
                if (html != null) {
                    // getBytes() with no argument uses the platform default charset.
                    result.setBytes(html.getBytes());
                } else {
                    result.setBytes("<html><body><h1>Home page not found</h1></body></html>".getBytes());
                }
            } else {
                try {
                    // new URI throws for a malformed string, and new File throws for a non-file
                    // URI. Both cases land in the catch below as a 404.
                    File file = new File(new URI(url));
                    if (file.exists()) {
                        InputStream inputStream = new FileInputStream(file);
                        // The file length is passed so the read can report progress.
                        result.setBytes(readInputStream(inputStream, file.length()));
                    } else {
                        result.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
                        result.setErrorMessage("File not found: " + url);
                    }
                } catch (Exception e) {
                    result.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
                    result.setErrorMessage("Invalid file URI: " + url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.setErrorMessage(e.getMessage());
        }

        // Reached on every path, including errors.
        zdWindow.setProgress(BrowserWindow.Progress_Readed);
        return result;
    }

    /**
     * post请求
     */
    public RequestResult reqForPost(String url, List<NameValuePair> postData) {

        if (App.LOG) Log.d(TAG, "reqForPost:"+url);
        try {
            // The URL is normalised by WebCoreHelper before the request is built. The untouched
            // url goes to execute() and is compared there with the final URL.
            String fixedUrl = WebCoreHelper.getFixedURIForRequest(url).toString();
            Request.Builder builder = new Request.Builder()
                .url(fixedUrl)
                .post(OkHttpHelper.createFormBody(postData));
            initHeaders(builder);

            return execute(builder.build(), url);
        } catch (Exception e) {
            RequestResult result = new RequestResult();
            // Any exception becomes a result that has an error message instead of being thrown.
            result.setErrorMessage(MyUtils.printException(e));
            return result;
        }
    }

    public RequestResult reqForGet(String url) throws URISyntaxException {
        if (App.LOG) Log.d(TAG, "reqForGet:"+url);

        try {
            String fixedUrl = WebCoreHelper.getFixedURIForRequest(url).toString();
            Request.Builder builder = new Request.Builder()
                .url(fixedUrl)
                .get();
            initHeaders(builder);

            return execute(builder.build(), url);
        } catch (Exception e) {
            RequestResult result = new RequestResult();
            result.setErrorMessage(MyUtils.printException(e));
            return result;
        }
    }

    /**
     * Unlike reqForGet, the URL is used as given, not normalised. The request is only built here,
     * not sent.
     */
    public Request createOkHttpGet(String url) {
        Request.Builder builder = new Request.Builder()
            .url(url)
            .get();
        initHeaders(builder);
        return builder.build();
    }

    public Request createOkHttpPost(String url, List<NameValuePair> pairlist) {
        Request.Builder builder = new Request.Builder()
            .url(url)
            .post(OkHttpHelper.createFormBody(pairlist));
        initHeaders(builder);
        return builder.build();
    }

    private RequestResult execute(Request req, String url) {
        RequestResult result = new RequestResult();
        Response resp = null;

        try {
            // Recorded before the null-client check, so it is set even when no call is made.
            currentRequest = req;
            
            if (httpClient == null) {
                Log.e(TAG, "HTTP client is null!");
                result.setErrorMessage("HTTP client not initialized");
                return result;
            }
            
            Log.d(TAG, "execute: " + req.url());
            resp = httpClient.newCall(req).execute();
            Log.d(TAG, "execute response: " + resp.code());

            // A load cancelled while waiting for the response gets null, not a result. The
            // response is closed first so its connection is released.
            if (Thread.currentThread().isInterrupted()) {
                resp.close();
                return null;
            }
            zdWindow.setProgress(BrowserWindow.Progress_Executed);

            // After redirects this is the URL of the last request. Both branches therefore store
            // this same string as the final URL.
            String realUrl = resp.request().url().toString();
            //有跳转, 设置最终跳转地址
            if (!realUrl.equals(url)) {
                result.setFinalUrl(realUrl);
            } else {
                result.setFinalUrl(url);
            }

            ResponseBody responseBody = resp.body();
            InputStream stream = responseBody != null ? responseBody.byteStream() : null;

            try {
                // Accept-Encoding is set by hand in initHeaders, so OkHttp does not decompress the
                // body itself and this code does it by header. If a decompressor fails to open,
                // the raw stream is kept.
                if (resp.header("Content-Encoding") != null &&
                    resp.header("Content-Encoding").equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(stream);
                } else if ("deflate".equalsIgnoreCase(resp.header("Content-Encoding"))) {
                    stream = new InflaterInputStream(stream);
                }
            } catch (Exception e) {
            }
            
            long contentLen = 0;
            String contentType = "text/html";
            {
                try {
                    if (responseBody.contentType() != null) {
                        contentType = responseBody.contentType().toString();
                    }
                } catch (Exception e) {
                }
                result.setStatusCode(resp.code());
                result.setContentType(contentType);
                // contentLength() is -1 when the length is unknown, and such bodies are read
                // anyway.
                contentLen = responseBody.contentLength();
                result.setContentLength(contentLen);
                Log.d(TAG, "execute: contentType=" + contentType + ", contentLength=" + contentLen);
            }

            byte[] bytes = null;
            // For download types, or bodies over maxEntityLength, no bytes are stored; the result
            // keeps only status, type and length.
            if (result.isDownloadContentType() || contentLen > maxEntityLength) {
                Log.e(TAG, "execute: skipped reading, isDownload=" + result.isDownloadContentType() + ", contentLength=" + contentLen);
            } else {
                if (stream != null) {
                    bytes = readInputStream(stream, contentLen);
                    result.setBytes(bytes);
                    if (bytes != null) {
                        result.setDefaultCharSet("UTF-8");
                        Log.d(TAG, "execute: read " + bytes.length + " bytes");
                    } else {
                        result.setErrorMessage("网络连接中断\nLoad Fail");
                        Log.e(TAG, "execute: inputStream is null");
                    }
                } else {
                    result.setErrorMessage("网络连接中断\nLoad Fail");
                }
            }
            // Closed only when no exception reached this point; otherwise the catch records the
            // error message.
            resp.close();
        } catch (Exception e) {
            Log.e(TAG, "execute error: " + e.getClass().getName() + " - " + e.getMessage());
            e.printStackTrace();
            result.setErrorMessage(MyUtils.printException(e));
        }
        return result;
    }

    /**
     * The whole body, gunzipped or inflated when the header says gzip or deflate, is buffered into
     * memory and the response is closed on every path. It returns null on interrupt or any error.
     */
    public InputStream executeForInputStream(Request req) {
        try (Response resp = httpClient.newCall(req).execute()) {
            if (Thread.currentThread().isInterrupted()) {
                resp.close();
                return null;
            }

            InputStream stream = resp.body().byteStream();

            try {
                if (resp.header("Content-Encoding") != null &&
                    resp.header("Content-Encoding").equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(stream);
                } else if ("deflate".equalsIgnoreCase(resp.header("Content-Encoding"))) {
                    stream = new InflaterInputStream(stream);
                }
            } catch (Exception e) {
            }

            // Copying the whole body into memory lets the returned stream outlive the closed
            // response.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            MyUtils.copyStream(stream, byteOut);
            resp.close();

            return new ByteArrayInputStream(byteOut.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initHeaders(Request.Builder builder) {
        // header() replaces any earlier value, so calling this twice on one builder does not
        // duplicate headers.
        builder.header("Accept-Encoding", "gzip, deflate");
        builder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
        builder.header("Accept-Language", "zh-CN,en-US;q=0.9");
        builder.header("Connection", "Keep-Alive");
        builder.header("User-Agent", zdWindow.getSetting().getUA());

        //get referer
        String referer = zdWindow.getReferUrl();
        if (referer == null) {
            try {
                referer = builder.build().url().queryParameter("referer");
            } catch (Exception e) {
            }
        }
        if (referer != null) {
            builder.header("Referer", referer);
        }
    }

    /**
     * Returns the bytes read so far, even after an error or an interrupt, so a cut-off read gives
     * a partial body.
     */
    private byte[] readInputStream(InputStream inputStream, long totalLen) {
        int len = 0;
        byte[] buf = new byte[8192];

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        int readLen = 0;

        try {
            while ((len = inputStream.read(buf)) != -1) {
                byteOut.write(buf, 0, len);

                readLen += len;
                if (totalLen > 0) {
                    // Progress runs from 40 to 70 across the body. For example, 50000 of 100000
                    // bytes gives 30*0.5+40 = 55. Without a known positive length, progress is not
                    // updated.
                    zdWindow.setProgress((int) (30d * readLen / totalLen) + 40);
                }

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try { inputStream.close(); } catch (Exception e) {}
        try { byteOut.close(); } catch (Exception e) {}
        return byteOut.toByteArray();
    }

    /**
     * A FutureTask around one LoadCallable. done() runs after call() returns or throws, or on the
     * cancelling thread when the task is cancelled.
     */
    public class LoadTask extends FutureTask<WebPage> {

        /**
         * May be null, in which case no one is told about the result.
         */
        LoadListener loadListener;

        public LoadTask(LoadCallable callable, LoadListener listener) {
            super(callable);
            this.loadListener = listener;
        }

        /**
         * If the first page loaded after a back or forward step is the page that step came from,
         * it replaces the current page; the step's marker is cleared by that first load either
         * way. A different URL is linked as the next page. The same URL, as on a refresh, is
         * swapped in place. The window's current page is set in all cases.
         */
        private void addPage(WebPage newPage) {
            WebPage nowPage = zdWindow.getNowPage();
            if (nowPage != null) {
                String lastGoBackOrForwardUrl = zdWindow.lastGoBackOrForwardFromUrl;
                zdWindow.lastGoBackOrForwardFromUrl = null;
                if (lastGoBackOrForwardUrl!= null && lastGoBackOrForwardUrl.equals(newPage.getUrl())) {
                    nowPage.swapPage(newPage);
                } else if (!nowPage.getUrl().equals(newPage.getUrl())) {
                    //非当前链接, 设置为下一页, forward
                    nowPage.linkNextPage(newPage);
                } else {
                    //当前链接刷新, swap
                    nowPage.swapPage(newPage);
                }
            }
            zdWindow.setProgress(BrowserWindow.Progress_HTMLFinished);
            zdWindow.setNowPage(newPage);
        }

        @Override
        public void done() {
            super.done();

            WebPage rlt = null;
            // A cancelled task leaves rlt null, so the listener, if any, gets onFinish(null)
            // below.
            if (isCancelled()) {
            } else {
                try {
                    // get() throws an ExecutionException that wraps whatever call() threw; only
                    // the cause is logged.
                    rlt = get();
                } catch (Exception e) {
                    Log.e(TAG, "LoadTask.done error: " + e.getMessage());
                    if (e.getCause() != null) {
                        Log.e(TAG, "LoadTask.done cause: " + e.getCause().getMessage());
                        e.getCause().printStackTrace();
                    }
                }
                
                if (rlt != null) {
                    Log.d(TAG, "LoadTask.done: url=" + rlt.getUrl() + ", html=" + (rlt.getHtml() != null ? rlt.getHtml().length() : "null"));
                    addPage(rlt);
                } else {
                    Log.e(TAG, "LoadTask.done: zDPage is null");
                }
            }

            if (rlt == null) {
                if (loadListener != null) {
                    loadListener.onFinish(null);
                }
            } else {
                // With isRunAfterRedirect set, the listener moves on to the redirect task and
                // hears only the final page. Otherwise it gets this page now and the redirect load
                // runs with no listener. Either way startExecute replaces loadTask, so stopLoading
                // then cancels the redirect load.
                String redirectUrl = rlt.getRedirectUrl();
                if (redirectUrl != null) {
                    if (SettingActivity.isRunAfterRedirect()) {
                        startExecute(new LoadTask(new LoadCallable(redirectUrl, null, false, rlt.getRedirectDelay()), loadListener));
                    } else {
                        if (loadListener != null) {
                            loadListener.onFinish(rlt);
                        }
                        startExecute(new LoadTask(new LoadCallable(redirectUrl, null, false, rlt.getRedirectDelay()), null));
                    }
                } else {
                    if (loadListener != null) {
                        loadListener.onFinish(rlt);
                    }
                }
            }
        }
    }

    /**
     * Chooses and runs the request for one URL and turns the RequestResult into a WebPage. It
     * returns null when interrupted.
     */
    public class LoadCallable implements Callable<WebPage> {
        String url;
        /**
         * Sent as form fields for a POST. For a GET they are appended to the URL's query once.
         */
        List<NameValuePair> pairs;
        boolean isPost;
        /**
         * Milliseconds to sleep before the first attempt; redirect loads pass the page's redirect
         * delay.
         */
        int loadDelay = 0;

        public LoadCallable(WebCore core, String url, boolean isPost) {
            this(core, url, null, isPost);
        }

        public LoadCallable(WebCore core, String url, List<NameValuePair> pairs, boolean isPost) {
            this(url, pairs, isPost, 0);
        }

        public LoadCallable(String url, List<NameValuePair> pairs, boolean isPost, int loadDelay) {
            // "about:start" is mapped to the home URL, which the home-page check in reqInData
            // recognises.
            this.url = url.equals("about:start") ? BrowserWindow.getHomeUrl() : url;
            this.pairs = pairs;
            this.isPost = isPost;
            this.loadDelay = loadDelay;
        }

        @Override
        public WebPage call() throws Exception {
            if (url == null) {
                if (App.LOG) Log.e("faxLoadCallable.call()", "url is null");
                return null;
            }
            
            RequestResult rlt = null;
            try {
                Request request = currentRequest;
                
                // Being interrupted during this wait, as stopLoading does, ends the call with
                // null.
                if (loadDelay > 0) {
                    try {
                        Thread.sleep(loadDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // Retries apply only while the window is running and playing; otherwise one
                // attempt is made. For example, a negative setting such as -3 gives -2 and is
                // raised to 1.
                int maxAttempts = 1;
                if (zdWindow.isRunningAndPlaying()) {
                    maxAttempts = SettingActivity.getLoadRetryCount() + 1;
                    if (maxAttempts <= 0) maxAttempts = 1;
                }

                for (int i = 0; i < maxAttempts; i++) {
                    try {
                        // The loop ends early once the previous attempt produced a positive status
                        // and no error message. A failed attempt simply leads to the next one.
                        if (rlt != null && rlt.getStatusCode() > 0 && rlt.getErrorMessage() == null) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReport.postCatchedException(e);
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                        if (rlt.getFinalUrl() == null) {
                            rlt.setFinalUrl(url);
                        }
                        return new WebPage(rlt);
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }

                    if (url.startsWith("file:///")) {
                        rlt = reqInData(url);
                    } else if (isPost) {
                        rlt = reqForPost(url, pairs);
                    } else {
                        if (pairs != null && pairs.size() > 0) {
                            if (url.contains("?")) {
                                // For example, "a?x=1" with the pair k=v becomes "a?x=1&k=v",
                                // while "a" becomes "a?k=v". The url field itself changes, so the
                                // final-URL fallback below uses the longer URL.
                                url += "&" + URLEncodedUtils.format(pairs, "UTF-8");
                            } else {
                                url += "?" + URLEncodedUtils.format(pairs, "UTF-8");
                            }
                            // 参数已拼接到url中, 重试时不再重复拼接
                            pairs = null;
                        }
                        rlt = reqForGet(url);
                    }

                    // 重试时等待一会儿 (逐渐增加等待时间)
                    if (i > 0) {
                        try {
                            // The pause comes after each attempt except the first, growing by 50
                            // ms up to 500 ms. Progress moves as well: with 3 attempts, i=1 gives
                            // (int)6.67+20 = 26 and i=2 gives 33.
                            Thread.sleep(Math.min(i * 50, 500));
                            zdWindow.setProgress((int)(i * 20.0f / maxAttempts) + 20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                rlt = null;
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            // When the loop threw or ended without a result, an empty result with only the URL
            // still makes a WebPage, so the caller gets a page, not null.
            if (rlt == null) {
                rlt = new RequestResult();
                rlt.setFinalUrl(url);
            }
            if (rlt.getFinalUrl() == null) {
                rlt.setFinalUrl(url);
            }
            return new WebPage(rlt);
        }
    }

    public void shutdown() {
    }

    /**
     * onFinish receives null when the load was cancelled or produced no page.
     */
    public interface LoadListener {
        public void onFinish(WebPage page);
    }

}
