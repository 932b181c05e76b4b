/*
 * Holds one browser window's state: the current page, a WebCore that performs loads and owns the
 * cookie store, a script manager, settings, a display name and load progress. Pages link to
 * earlier and later pages, and that chain is the back and forward history. User actions enter
 * through the click methods. Each one refuses while a script is playing, then navigates through
 * WebCore or along the page chain, and while recording it appends the matching script step. Back
 * and forward go through setNowPage, which restores the new page from cache, saves the old one to
 * disk and runs onNewPageFinished. Cookies added to the store are copied into the activity's web
 * view only while this window is showing and no script runs.
 */
package com.js.jscom.window;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.js.jscom.App;
import com.js.jscom.DbAdapter;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.FormInfo;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.ClickImageScript;
import com.js.jscom.script.ClickScript;
import com.js.jscom.script.EnterSiteScript;
import com.js.jscom.script.FormSubmitScript;
import com.js.jscom.script.GoBackScript;
import com.js.jscom.script.GoForwardScript;
import com.js.jscom.script.ReloadScript;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.utils.BasicDialogBuilder;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import json.JSONObjectFixed;

import org.json.JSONObject;
import org.jsoup.nodes.Element;

/**
 * 每个BrowserWindow对象代表着浏览器中的一个窗口
 */
public class BrowserWindow implements CookieStore.CookieListener {

    /**
     * Owning activity, used for toasts, UI notifications, window lookup and database access.
     */
    private MainActivity activity;
    /**
     * Current page; getLastPage and getNextPage reach the rest of the history. It is null until a
     * page is set.
     */
    private WebPage nowPage;
    /**
     * Package-visible so classes in this package can reach the core directly; every public load
     * and post method delegates to it.
     */
    WebCore webCore;
    private ZDScriptManager scriptManager;
    /**
     * Created lazily by getSetting, or built from saved JSON in createWindow.
     */
    private BrowserWindowSetting windowSetting;

    /**
     * Fixed once from the home file path; unlike getHomeUrl it ignores the homepage preference,
     * and here it is only written to a log line.
     */
    public static final String HomeUrl = "file:///" + App.getHomeFileDataPath();
    /**
     * Time of the last background save made while the activity was paused; read and reset only by
     * shouldSaveInPause.
     */
    private long lastSaveInPauseTime;
    /**
     * Page finishes skipped by shouldSaveInPause since its last save.
     */
    private int notSaveCount;
    private boolean isRecording = false;

    private boolean isPageInit = true;// 初始页面加载期间为false，加载完成后为true

    private String name;
    /**
     * Progress milestones on the 0 to 100 scale that setProgress accepts; isLoading treats any
     * value strictly between 0 and Progress_AllFinished as loading.
     */
    public static final int Progress_Start = 20;
    public static final int Progress_HTMLFinished = 80;// HTML加载完成
    public static final int Progress_Readed = 70;
    public static final int Progress_Executed = 40;
    public static final int Progress_AllFinished = 100;// 全部加载完成
    /**
     * Zero means idle; stopLoading resets it to zero.
     */
    private int progress = 0;
    /**
     * URL of the page left by the last goBack or goForward; package-visible.
     */
    String lastGoBackOrForwardFromUrl;

    /**
     * Used only by createWindow, which fills every field itself and loads no URL.
     */
    private BrowserWindow() {
    }

    /**
     * Opens the window on the home URL, which the preference may override.
     */
    public BrowserWindow(MainActivity context) {
        this.activity = context;
        initWithUrl(getHomeUrl());
    }

    public static String getHomeUrl() {
        try {
            SharedPreferences defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            String homeurl = defSharedPrefs.getString("setting_homepage", "");
            if (homeurl != null && homeurl.length() > 0) return homeurl;
        } catch (Exception e) {
        }
        return "file:///" + App.getHomeFileDataPath();
    }

    /**
     * A null or empty url is replaced by the home URL inside initWithUrl.
     */
    public BrowserWindow(MainActivity context, String url) {
        this.activity = context;
        initWithUrl(url);
    }

    /**
     * Synchronized so that two first calls cannot create two setting objects.
     */
    public synchronized BrowserWindowSetting getSetting() {
        if (windowSetting == null) {
            windowSetting = new BrowserWindowSetting(this);
        }
        return windowSetting;
    }

    /**
     * An empty name is stored as null, so the label and the history entry both leave it out; the
     * activity is told only when this window is the one showing.
     */
    public void setWindowName(String name) {
        this.name = TextUtils.isEmpty(name) ? null : name;
        if (activity.getShowingWindow() == this) activity.noticeWindowNameChange();
    }

    /********************
     * 脚本操作
     */
    public void setRecording(boolean isRecording) {
        // Checked before the equality test, so even a call that would change nothing shows the
        // toast while a script runs.
        if (getScriptManager().isRunningScript()) {
            Toast.makeText(activity, R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isRecording == this.isRecording) return;
        if (isRecording) {
            Toast.makeText(activity, R.string.Script_StartRecord, Toast.LENGTH_SHORT).show();
            final SharedPreferences defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The flag defaults to true, so the help dialog appears on every start of recording
            // until the never-notice button commits false.
            if (defSharedPrefs.getBoolean("first_click_record", true)) {
                BasicDialogBuilder builder = new BasicDialogBuilder(MainActivity.getInstance());
                builder.setTitle(R.string.Script_StartRecord)
                        .setMessage(R.string.Help_RecordPrompt)
                        .setNegativeButton(R.string.Commons_NeverNotice, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                defSharedPrefs.edit().putBoolean("first_click_record", false).commit();
                            }
                        }).setPositiveButton(null)
                        .create().show();
            }
        } else {
            Toast.makeText(activity, R.string.Script_StopRecord, Toast.LENGTH_SHORT).show();
        }
        // The flag changes only after the toast and any dialog; refreshRecordView then updates the
        // UI from it.
        this.isRecording = isRecording;
        activity.refreshRecordView();
    }

    public boolean isRunningScript() {
        return scriptManager.isRunningScript();
    }

    public boolean isRunningAndPlaying() {
        return scriptManager.isRunningAndPlaying();
    }

    /**
     * A null manager is ignored. Before the swap, the old manager's 1-based running index is saved
     * as its 0-based last show position, so running index 3 is stored as 2. The new manager is
     * then bound to this window.
     */
    public void setScriptManager(ZDScriptManager manager) {
        if (manager == null) return;
        this.scriptManager.setLastShowPosition(scriptManager.getRunningScriptIndexBase1() - 1);// 保存当前显示位置
        this.scriptManager = manager;
        this.scriptManager.setWindow(this);
    }

    /**
     * 由已有页面、脚本、Cookie和设置创建窗口。
     */
    public static BrowserWindow createWindow(String name, WebPage nowPage, ZDScriptManager manager, Cookie[] cookies, JSONObject setting) {
        BrowserWindow newWindow = new BrowserWindow();
        newWindow.windowSetting = new BrowserWindowSetting(newWindow, setting);
        newWindow.activity = MainActivity.getInstance();
        newWindow.webCore = new WebCore(newWindow);

        newWindow.name = name;
        newWindow.nowPage = nowPage;
        if (manager == null) {
            manager = new ZDScriptManager(newWindow);
        }
        manager.setWindow(newWindow);
        newWindow.scriptManager = manager;

        if (cookies != null && cookies.length > 0) {
            newWindow.setCookiesAndClear(cookies);
        }

        newWindow.isPageInit = true;
        return newWindow;
    }

    /**
     * Marks the page as not ready until initLoadListener sees the first load finish. The core and
     * the script manager are created before loadUrl because the load goes through webCore.
     */
    private void initWithUrl(String url) {
        isPageInit = false;
        this.webCore = new WebCore(this);
        scriptManager = new ZDScriptManager(this);
        if (url == null || url.length() == 0) url = getHomeUrl();
        loadUrl(url, initLoadListener);
    }

    /**
     * Position of this window in the activity's window list, counted from zero.
     */
    public int getWindowIndex() {
        return activity.getWindowIndex(this);
    }

    /**
     * Builds the label as an optional "*" for the showing window, the Windows string, the 1-based
     * index and any name in parentheses. For example, the showing window at index 0 named "a"
     * gives "*" + Windows + "1(a)".
     */
    public String getIndexAndNameForShow(boolean needCurrentIcon) {
        StringBuilder s = new StringBuilder();
        if (needCurrentIcon) {
            BrowserWindow showWindow = activity.getShowingWindow();
            if (showWindow == this) s.append("*");
        }
        s.append(activity.getString(R.string.Windows)).append(getWindowIndex() + 1);
        if (name != null && name.length() > 0) {
            s.append("(").append(name).append(")");
        }
        return s.toString();
    }

    /********************
     * 页面相关
     */
    // 检查页面缓存数，过多的杀掉它。
    public void checkPagesSize() {
        if (nowPage == null) return;
        // Caps this window's page cache at an equal share of 200 pages across all windows, plus
        // one. With 4 windows the share is 50, so MaxPageCache is lowered to 51 if it was higher.
        // The cap is shared by every window and is only ever lowered here. This window counts
        // even before it is added to the list, when its first page finishes early.
        int maxPages = 200 / Math.max(1, activity.getAllWindowsCount());
        if (SettingActivity.MaxPageCache > maxPages + 1) SettingActivity.MaxPageCache = maxPages + 1;
        // Counts the chain from the oldest page to the newest. nowPage is non-null here, so
        // getLastestPage cannot return null.
        int num = 1;
        WebPage p = getLastestPage();// 找到第一页
        while (p.getNextPage() != null) {
            p = p.getNextPage();
            num++;
        }
        // Each pass takes the oldest page again, recycles it and counts one fewer. If the oldest
        // page is the current page the method returns, so the current page is never recycled. With
        // 55 pages and a cap of 51, up to four of the oldest pages go.
        while (num > SettingActivity.MaxPageCache) {
            // 超出了大小， 杀掉第一页
            p = getLastestPage();
            if (p == nowPage) return;// 已到当前页，则中止。
            p.recycle();
            num--;
        }
    }

    /**
     * Follows getLastPage back to the oldest page; returns null when there is no current page.
     */
    private WebPage getLastestPage() {
        if (nowPage == null) return null;
        WebPage p = nowPage;
        while (p.getLastPage() != null) {
            p = p.getLastPage();
        }
        return p;
    }

    /**
     * A null page, or the page already shown, does nothing, so no refresh runs. Otherwise the new
     * page is restored from cache before the old page is written to disk, and onNewPageFinished
     * then refreshes the activity.
     */
    public synchronized void setNowPage(WebPage newPage) {
        if (newPage == null) return;
        if (nowPage != newPage) {
            newPage.checkRestoreFromCache();
            if (nowPage != null) nowPage.saveDiskCache();
            nowPage = newPage;
            onNewPageFinished();
        }
    }

    /**
     * Returns the httpclient CookieStore type, not the CookieStore whose listener this class
     * implements.
     */
    public cz.msebera.android.httpclient.client.CookieStore getCookieStore() {
        return webCore.getCookieStore();
    }

    public void setCookiesAndClear(Cookie[] cookies) {
        webCore.setCookiesAndClear(cookies);
    }

    public void addCookie(Cookie cookie) {
        webCore.getCookieStore().addCookieImpl(cookie);
    }

    /**
     * 关闭本窗口前的清理
     */
    public synchronized void preClose() {
        scriptManager.stopRunning();
        stopLoading();
        setNowPage(null);
        webCore.shutdown();
    }

    /**
     * Field initializers run before a constructor body, so this listener already exists when a
     * constructor calls initWithUrl.
     */
    private WebCore.LoadListener initLoadListener = new WebCore.LoadListener() {

        @Override
        public void onFinish(WebPage page) {
            isPageInit = true;
        }
    };

    public void loadUrl(String url) {
        webCore.loadUrl(url);
    }

    public void loadUrl(String url, WebCore.LoadListener listener) {
        webCore.loadUrl(url, listener);
    }

    /**
     * Passes the name-value pairs to WebCore's loadUrl; post below sends them as a POST.
     */
    public void loadUrl(String url, List<NameValuePair> nvps) {
        webCore.loadUrl(url, nvps);
    }

    public void loadUrl(String url, List<NameValuePair> nvps, WebCore.LoadListener listener) {
        webCore.loadUrl(url, nvps, listener);
    }

    public void post(String url, List<NameValuePair> postDatas) {
        webCore.post(url, postDatas);
    }

    public void post(String url, List<NameValuePair> postDatas, WebCore.LoadListener listener) {
        webCore.post(url, postDatas, listener);
    }

    /**
     * Does nothing for an empty URL or the home page. Otherwise it loads the current URL again
     * through the core.
     */
    public void reload() {
        String url = getUrl();
        if (url == null || url.length() == 0) return;
        if (url.equals(getHomeUrl())) return;// 主页，不刷新
        webCore.loadUrl(url);
    }

    /**
     * Progress is reset before the core stops, since setProgress does nothing while
     * webCore.isLoadingCancel() is true.
     */
    public void stopLoading() {
        setProgress(0);
        webCore.stopLoading();
    }

    /**
     * Moves along the page chain instead of loading over the network; setNowPage restores the
     * earlier page from cache.
     */
    public void goBack() {
        if (canGoback()) {
            stopLoading();
            lastGoBackOrForwardFromUrl = nowPage.getUrl();
            setNowPage(nowPage.getLastPage());
        }
    }

    /**
     * True only when there is a current page with an earlier page linked; the result is also
     * logged.
     */
    public boolean canGoback() {
        boolean b = nowPage != null && nowPage.getLastPage() != null;
        Log.d("fax", "canGoback: " + b + ", nowPage=" + (nowPage == null ? "null" : nowPage.getUrl()) + ", lastPage=" + (nowPage == null ? "null" : nowPage.getLastPage()));
        return b;
    }

    public void goForward() {
        if (canGoForward()) {
            stopLoading();
            lastGoBackOrForwardFromUrl = nowPage.getUrl();
            setNowPage(nowPage.getNextPage());
        }
    }

    public boolean canGoForward() {
        boolean b = nowPage != null && nowPage.getNextPage() != null;
        Log.d("fax", "canGoForward: " + b + ", nowPage=" + (nowPage == null ? "null" : nowPage.getUrl()) + ", nextPage=" + (nowPage == null ? "null" : nowPage.getNextPage()));
        return b;
    }

    /**
     * Compares against getHomeUrl, so a homepage preference counts as home.
     */
    public boolean canGoHome() {
        return !getHomeUrl().equals(getUrl());
    }

    public void goHome() {
        if (canGoHome() == false) return;// 正是首页则不刷新
        loadUrl(getHomeUrl());
    }

    /**
     * Ignores a value equal to the current one, any value while the load is cancelled, and values
     * outside 0 to 100, so 120 is dropped.
     */
    public void setProgress(int progress) {
        if (this.progress == progress) return;
        if (webCore.isLoadingCancel()) return;
        if (progress >= 0 && progress <= 100) {
            this.progress = progress;
            activity.noticeProgressChange(this);
        }
    }

    /**
     * Returns early if the activity is destroyed. After the refresh, the home page is neither
     * saved nor added to history, and any exception is caught so that trimming or a database error
     * does not reach the caller.
     */
    public void onNewPageFinished() {
        if (activity.isDestroy()) return;
        activity.noticeRefreshNowPage(this);
        try {
            checkPagesSize();// 检查页面大小
            if (getTitle() == null) return;// 没有标题，则不记录历史记录了
            if (getHomeUrl().equals(getUrl())) return;

            // 保存到硬盘
            if (activity.isPause()) {
                if (shouldSaveInPause()) {
                    BrowserWindowCacheHelper.saveWindowToCacheInBg(this);
                }
            }
            // 加入历史记录
            if (windowSetting.isSaveHistory()) {
                JSONObjectFixed data = new JSONObjectFixed();
                if (name != null) data.put("name", name);
                DbAdapter.getInstanse(activity).postAddHistory(getTitle(), getUrl(), data.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when more than 30 seconds have passed since the last save, or when more than 20
     * finishes were skipped; a true result resets both counters. The timestamp starts at zero, so
     * the first call saves. If pages finish quickly, 21 skipped calls raise the count to 21, and
     * the 22nd call saves.
     */
    private boolean shouldSaveInPause() {
        if (activity.isDestroy()) return false;
        boolean should = false;
        if (System.currentTimeMillis() - lastSaveInPauseTime > 30 * 1000) should = true;// 每30秒保存一次
        if (notSaveCount > 20) should = true;// 每20页保存一次
        if (should) {
            lastSaveInPauseTime = System.currentTimeMillis();
            notSaveCount = 0;
        } else notSaveCount++;
        return should;
    }

    /**
     * Scale and scroll are stored on the current page only when this window is showing. Scale
     * falls back to 1 if getScale throws. needShowTips selects a background save, and false saves
     * synchronously.
     */
    public void save(boolean needShowTips) {
        // 保存当前
        if (activity.getShowingWindow() == this && activity.getWebView() != null && nowPage != null) {
            try {
                ZDWebView webView = activity.getWebView();
                {
                    float scale = 1;
                    try {
                        scale = webView.getScale();
                    } catch (Exception e) {
                    }
                    nowPage.saveState(scale, webView.getScrollX(), webView.getScrollY());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        if (needShowTips) {
            BrowserWindowCacheHelper.saveWindowToCacheInBg(this);
        } else {
            BrowserWindowCacheHelper.saveWindowToCache(this);
        }
    }

    /************************************
     * 代理NowPage方法
     */
    public String getTitle() {
        if (nowPage == null) return "";
        String title = nowPage.getTitle();
        if (title == null || title.length() == 0) title = getUrl();
        return title;
    }

    /**
     * Never returns null; a missing page or URL gives "".
     */
    public String getUrl() {
        if (nowPage != null) {
            String s = nowPage.getUrl();
            if (s != null) return s;
        }
        return "";
    }

    // 获取引用页，主页时为null，file开头的主页内页面也为null
    public String getReferUrl() {
        if (nowPage != null) {
            String s = nowPage.getUrl();
            if (s != null && !s.equals(getHomeUrl())) {
                if (!s.startsWith("file")) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Opens the database, adds the bookmark and closes it; a row id of -1 or any exception gives
     * false.
     */
    public boolean favNowPage() {
        try {
            DbAdapter mDbHelper = DbAdapter.getInstanse(activity);
            mDbHelper.open();
            long rowId = mDbHelper.addBookmark(getTitle(), getUrl(), "");
            mDbHelper.close();
            return rowId != -1;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * An empty URL gives false without a query; an id of zero or more counts as bookmarked.
     */
    public boolean isNowPageFaved() {
        try {
            String u = getUrl();
            if (u == null || u.length() == 0) return false;
            DbAdapter mDbHelper = DbAdapter.getInstanse(activity);
            mDbHelper.open();
            long r = mDbHelper.getBookmarkIdFromUrl(u);
            mDbHelper.close();
            return r >= 0;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    ///////////////////

    // 检查能否点击
    public boolean checkCanClick() {
        if (isRunningAndPlaying() == false) return true;
        Toast.makeText(activity, R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
        return false;
    }

    public void click(String url, WebView.HitTestResult result) {
        if (checkCanClick()) {
            // When this window is showing, the web view's cookies for the URL are synced into the
            // core before the load starts.
            if (MainActivity.getInstance().getShowingWindow() == this)
                MainActivity.getInstance().sycnWebviewCookieToShowingPageWebCore(url);
            boolean isHome = false;
            if (nowPage != null) {
                isHome = getHomeUrl().equals(nowPage.getUrl());
            }
            loadUrl(url);

            if (isRecording) {
                // For image anchors the step stores the 1-based position of the URL among the
                // page's image links. indexOf returns -1 when the URL is absent, so index becomes
                // 0 and nothing is recorded.
                if (result != null && (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE)) {
                    List<String> images = nowPage.getImageLinks();
                    int index = images.indexOf(url) + 1;
                    if (index > 0) {
                        scriptManager.add(new ClickImageScript(index));
                    }
                } else {
                    // Uses the text of the first anchor with non-empty text that links to the URL.
                    AbstractCollection<Element> anchors = nowPage.getTextByLink(url);
                    if (anchors.size() == 0) {
                        Toast.makeText(activity, R.string.Commons_RecordFailNotFount, Toast.LENGTH_LONG).show();
                    } else if (anchors.size() >= 1) {
                        String text = "";
                        int i = 0;
                        for (Element a : anchors) {
                            text = a.text();
                            if (TextUtils.isEmpty(text)) continue;
                            break;
                        }
                        // Anchors with no text fall back to the image position; if that also
                        // fails, the toast reports that recording failed.
                        if (TextUtils.isEmpty(text)) {
                            List<String> images = nowPage.getImageLinks();
                            int index = images.indexOf(url) + 1;
                            if (index > 0) {
                                scriptManager.add(new ClickImageScript(index));
                            } else {
                                Toast.makeText(activity, R.string.Commons_RecordFailNotFount, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // When several links share this text, the step records the 1-based
                            // position of this URL among them, so links [a, b, c] clicked at b
                            // give 2. If the URL is not found it stays 1.
                            int appearNum = 1;
                            String[] urls = nowPage.getLinksByText(text);
                            if (urls.length > 1) {// 包含超过一条，则记录位置。
                                for (i = 0; i < urls.length; i++) {
                                    if (url.equals(urls[i])) {
                                        appearNum = i + 1;
                                        break;
                                    }
                                }
                            }

                            ClickScript s = new ClickScript(null, text, true);
                            s.setAppearNum(appearNum);
                            scriptManager.add(s);
                        }

                    }
                }
            }
        }
    }

    public void clickEnterSite(String url) {
        if (checkCanClick()) {
            if (MainActivity.getInstance().getShowingWindow() == this)
                MainActivity.getInstance().sycnWebviewCookieToShowingPageWebCore(url);
            loadUrl(url);
            if (isRecording) {
                scriptManager.add(new EnterSiteScript(url));
            }
        }
    }

    /**
     * Submits as POST or GET depending on the form's method, then writes the visible input values
     * back into the current page's form.
     */
    public void clickForm(FormInfo currentForm) {
        if (checkCanClick()) {
            if (MainActivity.getInstance().getShowingWindow() == this)
                MainActivity.getInstance().sycnWebviewCookieToShowingPageWebCore(currentForm.getUrl());
            if (currentForm.isPostMethod()) {
                post(currentForm.getUrl(), currentForm.getAllInputs());
            } else {
                loadUrl(currentForm.getUrl(), currentForm.getAllInputs());
            }
            int formIndex = currentForm.getIndex();
            // A negative form index returns before the inputs are filled and before anything is
            // recorded.
            if (formIndex < 0) return;
            ArrayList<NameValuePair> beforeInputs = currentForm.getAllVisiableInputs();
            try {
                nowPage.fillInputList(formIndex, beforeInputs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isRecording) {
                // The recorded form index is 1-based, and only the values are stored, in the order
                // of the visible inputs.
                formIndex++;
                ArrayList<String> datas = new ArrayList<String>();
                for (NameValuePair nvp : beforeInputs) {
                    datas.add(nvp.getValue());
                }
                scriptManager.add(new FormSubmitScript(formIndex, currentForm.getBtnStr(), datas));
            }
        }
    }

    /**
     * The ReloadScript is recorded even when reload skipped the home page or an empty URL.
     */
    public void clickReload() {
        if (checkCanClick()) {
            reload();
            if (isRecording) {
                scriptManager.add(new ReloadScript());
            }
        }
    }

    public void clickGoHome() {
        Log.d("fax", "clickGoHome: canGoHome=" + canGoHome() + ", checkCanClick=" + !isRunningAndPlaying() + ", url=" + getUrl() + ", homeUrl=" + HomeUrl);

        // An EnterSiteScript with an empty URL is recorded even when the window is already home
        // and goHome did nothing.
        if (checkCanClick()) {
            goHome();
            if (isRecording) {
                scriptManager.add(new EnterSiteScript(""));
            }
        }
    }

    /**
     * Nothing happens, and nothing is recorded, without an earlier page. The animation runs before
     * the navigation when show is true.
     */
    public void clickGoBack(boolean show) {
        if (checkCanClick() && canGoback()) {
            if (show) {
                activity.showGoBackAnim();
            }
            goBack();
            if (isRecording) {
                scriptManager.add(new GoBackScript());
            }
        }
    }

    /**
     * Same as clickGoBack, in the forward direction.
     */
    public void clickGoForward(boolean show) {
        if (checkCanClick() && canGoForward()) {
            if (show) {
                activity.showGoForwardAnim();
            }
            goForward();
            if (isRecording) {
                scriptManager.add(new GoForwardScript());
            }
        }
    }

    ///////////////////
    @Override
    public boolean onAddCookie(Cookie cookie) {
        if (!isRunningScript() && activity.getShowingWindow() == this) {
            this.activity.addCookiesToWebview(cookie);
        }
        return true;
    }

    /**
     * False both when idle at 0 and when finished at 100.
     */
    public boolean isLoading() {
        return progress < Progress_AllFinished && progress > 0;
    }

    /**************
     * 以下为属性获取
     */
    public MainActivity getActivity() {
        return activity;
    }

    public WebPage getNowPage() {
        return nowPage;
    }

    public int getProgress() {
        return progress;
    }

    public ZDScriptManager getScriptManager() {
        return scriptManager;
    }

    public WebCore getWebCore() {
        return webCore;
    }

    public String getWindowName() {
        return name;
    }

    /**
     * False from initWithUrl until the first load finishes; windows from createWindow start true.
     */
    public boolean isPageInit() {
        return isPageInit;
    }

    public boolean isRecording() {
        return isRecording;
    }

}
