/*
 * Main browser screen that owns the list of open BrowserWindow objects and the single ZDWebView
 * that renders whichever one is showing. Setup runs once permissions are granted. It starts and
 * binds RunScriptService, builds the fragments, restores windows from the database or the window
 * cache, and handles the launching intent. Every window switch goes through
 * noticeShowingWindowChange, which moves cookies between the WebView's CookieManager and each
 * window's own cookie store, then refreshes the bars and the script list. Page progress and
 * page-ready events become messages on uiHandler, which drops any message whose window is no
 * longer the one showing.
 */
package com.js.jscom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.js.jscom.base.RequirePermissionActivity;
import com.js.jscom.fragments.BottomBarFragment;
import com.js.jscom.fragments.MenuFragment;
import com.js.jscom.fragments.ScriptListFragment;
import com.js.jscom.fragments.TopBarFragment;
import com.js.jscom.fragments.WebViewFragment;
import com.js.jscom.fragments.WindowsListFragment;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.utils.AppLifeHelper;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.BookmarkDialogBuilder;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.utils.NetTimeHelper;
import com.js.jscom.utils.UpdateChecker;
import com.js.jscom.utils.WeakHandler;
import com.js.jscom.views.ResizeLayout;
import com.js.jscom.views.ShadowView;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.BrowserWindowCacheHelper;
import com.js.jscom.window.WebCoreHelper;
import com.js.jscom.window.WebPage;
import com.js.jscom.window.ZDWebView;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends RequirePermissionActivity {
    /**
     * Request codes for activities that return a URL. onActivityResult acts only on these two
     * codes, and only with RESULT_OK.
     */
    public static final int Requst_LoadBookmarkHistory = 1;
    public static final int Requst_InputSite = 100;

    /**
     * Boolean result extra: true opens the returned URL in a new window, false loads it into the
     * showing window.
     */
    public static final String Extra_isNewWindow = "isNewWindow";

    /**
     * Serves both as a preference key and as an intent extra for the index of the showing window.
     * onPause writes it, initWindow reads it back, and onNewIntent switches to it when the extra
     * is present and not negative.
     */
    public static final String ActivedWindowIndex = "last_actived_window";

    private ShadowView shadowView;

    /**
     * What codes for uiHandler. The window-related messages carry their BrowserWindow in obj so
     * the handler can drop stale ones; Message_ClearPageDraw is sent empty.
     */
    public static final int Message_Progress_Loading = 2;
    public static final int Message_Progress_Finish = 3;
    public static final int Message_TitleChange = 4;
    public static final int Message_NewPageHTMLFinish = 5;
    public static final int Message_NewPageAllFinish = 6;
    public static final int Message_RefreshPageForce = 7;
    public static final int Message_ClearPageDraw = 8;

    /**
     * Set only when the user exits through askExitApp with the restore box checked. initWindow
     * removes it after reading it, so a later start that finds it missing is treated as a restart
     * after the process was killed.
     */
    private static final String Key_IsNormalExit = "isNormalExit";

    /**
     * 当前显示的窗口
     */
    private BrowserWindow showingWindow;

    /**
     * 所有打开的窗口
     */
    private ArrayList<BrowserWindow> allWindows;

    private WebViewFragment webviewFragment;
    private ScriptListFragment scriptListFragment;
    private WindowsListFragment windowsListFragment;
    private MenuFragment menuFragment;

    /**
     * 上方的工具栏和底部的工具栏
     */
    private TopBarFragment topBarFragment;
    private BottomBarFragment bottomBarFragment;

    private ProgressBar fullscreenProgressBar;

    /**
     * 录制Tv
     */
    View recordingView;

    /**
     * 是否处于FullScreen的状态，在横屏的时候会进入这个状态
     */
    private boolean isFullScreen;

    /**
     * Container that stacks the menu and window-list fragments over the page. showMenu and
     * showWindowsList make it visible before revealing their fragment.
     */
    private ViewGroup centerContentFront;

    private View topBar;

    private ResizeLayout rootLayout;


    private FragmentManager fragmentManager;

    /**
     * True from the moment a bind is requested until the service disconnects. It stops repeated
     * bindService calls from binding twice.
     */
    private boolean isConnectingService;

    /**
     * Set when the activity builds its views and null before then. getInstance exposes it to code
     * that holds no reference to the activity.
     */
    private static MainActivity INSTANCE;

    /**
     * Non-null only while the partial wake lock is held. setAllowSystemSleep is the only place
     * that creates or releases it.
     */
    private PowerManager.WakeLock wakeLock;

    private boolean alertNewWindowFailShowingFlag = false;

    public MainActivity() {
        // Starts with an empty window list, so methods that iterate allWindows work before
        // initWindow swaps in the restored windows.
        allWindows = new ArrayList<BrowserWindow>();
        isConnectingService = false;

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isConnectingService = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isConnectingService = true;
        }
    };

    /**
     * Binds to RunScriptService at most once per connection. It returns false when a bind is
     * already pending or established; otherwise it returns whatever the platform bind call
     * reports.
     */
    private boolean bindService() {
        if (isConnectingService == false) {
            isConnectingService = true;
            return bindService(new Intent(this, RunScriptService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        return false;
    }

    @Override
    public void onGetAllPermissionWhenCreate() {
        super.onGetAllPermissionWhenCreate();
        // The static instance is set before the views are built, so callbacks fired during setup
        // can reach this activity through getInstance.
        INSTANCE = this;
        rootLayout = (ResizeLayout) View.inflate(this, R.layout.activity_main_zdllq, null);
        setContentView(rootLayout);

        initMe();

        // Counts launches in preferences. mayAskPraiseMe compares this count with a stored
        // threshold.
        increaseLaunchAppTime();
    }

    /**
     * 初始化重要变量，组件
     */
    private void initMe() {
        // The service is both started and bound, so it keeps running after it is unbound until
        // stopService is called. Failures are logged and setup continues without it.
        try {
            startService(new Intent(this, RunScriptService.class));
            bindService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        initFrontia();

        // fragmentManager must be set before initViews, because every fragment is added through
        // it.
        fragmentManager = getSupportFragmentManager();

        // CookieSyncManager is created up front because onResume and onPause call its getInstance.
        CookieSyncManager.createInstance(this);

        initViews();
        // Windows are restored only after the views exist, because showing a window refreshes the
        // bar fragments and the script list.
        initWindow();

        // Runs the silent update check on the UI thread five seconds after startup.
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateChecker.checkSilent(MainActivity.this);
            }
        }, 5000);

        // Handles a shared script file, or a script file named in the launching intent. A web URL
        // in that intent was already opened by initWindow.
        parseWithIntent(getIntent());

        NetTimeHelper.cacheNetTimeLoop();

        // When the whole app goes to the background, every window is saved, unless this activity
        // has already started finishing or been destroyed.
        AppLifeHelper.addAppLifeListener(this, new AppLifeHelper.LifeListener() {
            @Override
            public void onAppResume(Activity activity) {
            }

            @Override
            public void onAppPause() {
                if (isDestroy)
                    return;
                saveAllWindowInfoInBg();
            }
        });
    }

    /**
     * 从数据库和缓存文件中恢复窗口和当前显示的窗口
     */
    private void initWindow() {
        // Restore order is the database first; the cache file is read only when the database read
        // failed or returned null.
        ArrayList<BrowserWindow> restoreWindows = null;
        try {
            DbAdapter db = DbAdapter.getInstanse(this);
            db.open();
            restoreWindows = db.fetchWindows();
            try {
                db.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        if (restoreWindows == null) {
            restoreWindows = BrowserWindowCacheHelper.fetchCachedWindowsAndClearCache();
        }

        // An empty list from either source counts as nothing to restore.
        if (restoreWindows != null && restoreWindows.size() > 0) {
            allWindows = restoreWindows;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored index is clamped into range. For example, a stored 5 with 3 restored
            // windows shows index 2, and a negative value shows index 0.
            int lastShowingWindowIndex = pref.getInt(ActivedWindowIndex, 0);
            if (lastShowingWindowIndex < 0)
                lastShowingWindowIndex = 0;

            if (lastShowingWindowIndex >= restoreWindows.size())
                lastShowingWindowIndex = restoreWindows.size() - 1;
            showingWindow = restoreWindows.get(lastShowingWindowIndex);

            // A clean exit gets a short toast. Otherwise a dialog explains that the windows were
            // recovered after the app was killed.
            if (pref.getBoolean(Key_IsNormalExit, false))// 上次是正常退出
            {
                Toast.makeText(this, R.string.Commons_RestoreWindowSuc, Toast.LENGTH_SHORT).show();
            } else {
                BasicDialogBuilder ad = new BasicDialogBuilder(this);
                ad.setTitle(R.string.Commons_Prompt)
                        .setMessage(R.string.Commons_RestoreWindowAfterKilled).setPositiveButton(null);
                ad.create().show();
            }

            // The flag is removed at once, so if this session ends any way other than through
            // askExitApp, the next start shows the killed-app dialog.
            pref.edit().remove(Key_IsNormalExit).commit();
            // Passing null skips writing cookies back from an old window, since no window was
            // showing yet.
            noticeShowingWindowChange(null);
            noticeWindowsCountChange();
        }

        // A URL in the launching intent always opens in a new window. Without one, a blank window
        // is created only when nothing was restored, so there is at least one window afterwards.
        String urlFormIntent = getUrlFromIntent(getIntent());
        if (urlFormIntent == null) {
            if (allWindows.size() == 0) {
                newWindow();// 如果无法从intent中找到url,则新建一个窗口，毕竟目前没有任何窗口
            }
        } else
            newWindow(urlFormIntent);
    }

    @SuppressLint("InlinedApi")
    private void initViews() {
        fullscreenProgressBar = (ProgressBar) findViewById(android.R.id.progress);

        topBar = findViewById(R.id.top_bar);
        shadowView = (ShadowView) findViewById(R.id.shadow_View);
        centerContentFront = (ViewGroup) findViewById(R.id.center_context_front);

        // All fragments are added in one transaction. Each is first looked up by tag, so a
        // recreated activity reuses the existing instances instead of adding duplicates.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        topBarFragment = (TopBarFragment) fragmentManager.findFragmentByTag("topbar");
        if (topBarFragment == null) {
            topBarFragment = new TopBarFragment();
            transaction.add(R.id.top_bar, topBarFragment, "topbar");
        }

        webviewFragment = (WebViewFragment) fragmentManager.findFragmentByTag("webview");
        if (webviewFragment == null) {
            webviewFragment = new WebViewFragment();
            transaction.add(R.id.center_context, webviewFragment, "webview");
        }

        scriptListFragment = (ScriptListFragment) fragmentManager.findFragmentByTag("scriptlist");
        if (scriptListFragment == null) {
            scriptListFragment = new ScriptListFragment();
            transaction
                    .add(R.id.center_context_front_script, scriptListFragment, "scriptlist");
        }

        menuFragment = (MenuFragment) fragmentManager.findFragmentByTag("menu");
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            transaction.add(centerContentFront.getId(), menuFragment, "menu");
        }
        // The menu and the window list start hidden; showMenu and showWindowsList reveal them.
        transaction.hide(menuFragment);

        windowsListFragment = (WindowsListFragment) fragmentManager
                .findFragmentByTag("windowlist");
        if (windowsListFragment == null) {
            windowsListFragment = new WindowsListFragment();
            transaction.add(centerContentFront.getId(), windowsListFragment, "windowlist");
        }
        transaction.hide(windowsListFragment);

        bottomBarFragment = (BottomBarFragment) fragmentManager.findFragmentByTag("bottombar");
        if (bottomBarFragment == null) {
            bottomBarFragment = new BottomBarFragment();
            transaction.add(R.id.bottom_bar, bottomBarFragment, "bottombar");
        }
        // commitAllowingStateLoss lets the transaction commit even after instance state was saved;
        // the change is lost if that state is later restored.
        transaction.commitAllowingStateLoss();


        // Layout resizes are used to detect the soft keyboard. Only height changes at constant
        // width count, and nothing happens while the activity is paused.
        rootLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldw, int oldh) {
                // 只处理宽度不变的高度变化
                if (w == oldw && isPause == false) {
                    int heightChange = h - oldh;
                    try {
                        // Any growth in height shows the bottom bar again. A shrink must exceed
                        // 60dp to hide it, so smaller shrinks leave the bar as it is.
                        if (heightChange > 0)   //键盘收起
                        {
                            if (bottomBarFragment.isHidden()) {
                                FragmentTransaction barTransaction = fragmentManager
                                        .beginTransaction();
                                // Animations are set to none, so the bar appears or disappears at
                                // once with the keyboard.
                                barTransaction.setCustomAnimations(0, 0);
                                barTransaction.show(bottomBarFragment);
                                barTransaction.commitAllowingStateLoss();
                            }
                        } else if (heightChange < -App.convertDpi(60)) {//键盘弹起
                            if (bottomBarFragment.isHidden() == false) {
                                FragmentTransaction barTransaction = fragmentManager
                                        .beginTransaction();
                                barTransaction.setCustomAnimations(0, 0);
                                barTransaction.hide(bottomBarFragment);
                                barTransaction.commitAllowingStateLoss();
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * 处理分享来的脚本文件，其他情况交给脚本列表打开Intent中的文件
     */
    private boolean parseWithIntent(Intent intent) {
        // Returns true when the intent was fully handled here. For any action other than
        // ACTION_SEND, or when the share path throws, the intent goes to the script list and its
        // openFile result is returned.
        try {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // Only the path of the shared stream Uri is used, so the shared item must be
                // addressable as a file path.
                String path = ((Uri) intent.getExtras().getParcelable(
                        Intent.EXTRA_STREAM)).getPath();

                // Each rejection shows a toast and still returns true, so onNewIntent does not go
                // on to treat the intent as a URL.
                if (!ZDScriptFactory.canOpenFile(path)) {
                    Toast.makeText(getInstance(), R.string.Commons_UnSupportFileFormat,
                            Toast.LENGTH_SHORT).show();
                    return true;
                }

                final File file = new File(path);
                // The copy goes into the app directory under the same file name. For example, a
                // shared /x/y/demo.zds becomes demo.zds inside App.getAppDir().
                final File targetFile = new File(App.getAppDir(), file.getName());

                if (file.equals(targetFile)) {
                    Toast.makeText(getInstance(), R.string.Commons_FileExist, Toast.LENGTH_SHORT)
                            .show();
                    return true;
                }

                // Files inside the app's own data directory are refused rather than copied.
                if (isInAppDataDir(file)) {
                    Toast.makeText(getInstance(), R.string.Commons_UnSupportFileFormat,
                            Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Copies the file, then opens the copy in the script list one second later. Any
                // failure shows the generic failure toast, and try-with-resources closes both
                // streams.
                final Runnable copyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!file.equals(targetFile)) {
                                try (FileInputStream fis = new FileInputStream(file);
                                        FileOutputStream fos = new FileOutputStream(targetFile)) {
                                    MyUtils.copyStream(fis, fos);
                                }

                                Toast.makeText(getInstance(), R.string.Commons_SaveSuccess,
                                        Toast.LENGTH_SHORT).show();
                            }

                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent it = new Intent();
                                    it.setData(Uri.fromFile(targetFile));
                                    scriptListFragment.openFile(it);
                                }
                            }, 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getInstance(), R.string.Commons_DoFail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                };

                // 目标文件已存在时先询问是否覆盖
                if (targetFile.exists()) {
                    new BasicDialogBuilder(this).setTitle(R.string.Commons_Prompt)
                            .setMessage(R.string.Commons_FileExist_AreYouSureToWrite).setNegativeButton(null)
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    copyRunnable.run();
                                }
                            }).show();
                } else {
                    copyRunnable.run();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scriptListFragment.openFile(intent);
    }

    /**
     * Canonical paths are compared, so symbolic links and .. segments are resolved before the
     * test. The separator is appended before the prefix test so that /d/app2/f is not taken as
     * inside /d/app. If a canonical path cannot be resolved, the file is treated as inside and is
     * therefore refused.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A handled script or share intent stops here. Otherwise a URL opens a new window, and an
        // index extra switches the showing window; one intent can do both.
        if (parseWithIntent(intent)) {
            return;
        }

        String urlFormIntent = getUrlFromIntent(intent);
        if (urlFormIntent != null) {
            newWindow(urlFormIntent);
        }

        int lastShowingWindowIndex = intent.getIntExtra(ActivedWindowIndex, -1);
        if (lastShowingWindowIndex >= 0) {
            showWindow(lastShowingWindowIndex);
        }
    }

    /**
     * Returns the fixed-up URL from the intent data. It returns null when there is no data, when
     * the data is a content Uri, or when a file Uri ends in one of the script or package
     * extensions, so those files go to the script list instead of the browser.
     */
    private String getUrlFromIntent(Intent intent) {
        try {
            Uri uri = intent.getData();
            if (uri != null) {
                if ("file".equals(uri.getScheme())) {
                    String fileName = uri.getPath();
                    if (fileName.endsWith(".enc2") || fileName.endsWith(".enc3") ||  fileName.endsWith(".zdpk") || fileName.endsWith(".zdp") ||
                            fileName.endsWith(".zdjs") || fileName.endsWith(".zds") || fileName.endsWith(".ats.txt"))
                    {
                        return null;
                    }
                }
                if ("content".equals(uri.getScheme())) {
                    return null;
                }
                String url = intent.getDataString();
                return WebCoreHelper.getFixedUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes share one path: the returned URL is read from the result data the
        // same way as from a launch intent.
        if (resultCode == RESULT_OK
                && (requestCode == Requst_LoadBookmarkHistory || requestCode == Requst_InputSite)) {
            final boolean isNewWindow = data.getBooleanExtra(Extra_isNewWindow, false);
            final String urlFromIntent = getUrlFromIntent(data);
            if (urlFromIntent != null && urlFromIntent.length() != 0) {
                // Loading is deferred 200 ms on the UI handler instead of running inside the
                // result callback.
                getUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isNewWindow) {
                            newWindow(urlFromIntent);
                        } else {
                            // URLs that WebCoreHelper classifies as JavaScript are loaded straight
                            // into the WebView; all other URLs navigate the showing window.
                            if (WebCoreHelper.isJsUrl(urlFromIntent))
                                getWebView().loadUrl(urlFromIntent);
                            else
                                getShowingWindow().clickEnterSite(urlFromIntent);
                        }
                    }
                }, 200);

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Exceptions from the superclass save are logged and swallowed, so they cannot crash the
        // activity while it is being backgrounded.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在后台保存所有窗口信息
     */
    public void saveAllWindowInfoInBg() {
        // Iterates the copy returned by getAllWindows, so windows opened or closed during the save
        // do not disturb the loop.
        for (BrowserWindow bw : getAllWindows()) {
            bw.save(true);
        }
    }

    private void clearAllCachedWindowInfo() {
        BrowserWindowCacheHelper.clearCachedWindow();
    }

    @Override
    public void onResume() {
        super.onResume();

        // isPause gates cookie pushes, keyboard handling and whether new pages are bound to the
        // WebView, so it is cleared first.
        isPause = false;
        // Restarts the idle timer that leads to leave mode, and releases any wake lock taken in
        // onPause.
        updateWaitLeaveMode(true);
        setAllowSystemSleep(true);
        CookieSyncManager.getInstance().startSync();
        getWebView().onResumeComp();
        checkFullScreen();

        topBarFragment.refreshNowPageFavState();
        // Any cached window snapshot is discarded once the activity is back in the foreground.
        clearAllCachedWindowInfo();

        // Rebinds the showing window's page. Page-finish messages that arrived while paused only
        // cleared the WebView.
        noticeRefreshNowPage(showingWindow);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        updateWaitLeaveMode(false);
        CookieSyncManager.getInstance().stopSync();
        getWebView().onPauseComp();

        // The showing window's index is saved on every pause, so a later start restores the same
        // window.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(ActivedWindowIndex, getShowingWindowIndex()).commit();

        // The wake lock is taken only while leaving the foreground with a script running. It is
        // released on resume and on destroy.
        if (SettingActivity.isDisableSystemSleep())
            setAllowSystemSleep(false);
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marks the activity destroyed before the teardown, so the app-pause listener no longer
        // saves windows.
        isDestroy = true;
        getWebView().destroy();
        MyUtils.noticeClear(this);
        // Releases any wake lock, stops the script service, and then ends the process with
        // System.exit.
        setAllowSystemSleep(true);
        stopService(new Intent(this, RunScriptService.class));
        System.exit(0);
    }

    @Override
    public void finish() {
        super.finish();
        // finish also sets the destroyed flag, so the app-pause listener stops saving windows from
        // the moment the exit starts.
        isDestroy = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 配置发生了变化，需要更新UI
        checkFullScreen();
    }

    /**
     * allow=true releases a held lock. allow=false takes a partial CPU wake lock only when none is
     * held and at least one window is running a script, so the CPU keeps running while the screen
     * may turn off.
     */
    public void setAllowSystemSleep(boolean allow) {
        if (allow) {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } else {
            if (wakeLock == null && isSomeWindowsRunningScript()) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        getClass().getSimpleName());
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            // Each low-memory call frees WebView memory and lowers the per-window page cache limit
            // by one, never below 2, then trims every window to the new limit. For example, a
            // limit of 5 becomes 4, and the toast appears because the limit is now 4 or less.
            getWebView().freeMemory();
            if (SettingActivity.MaxPageCache > 2) {
                SettingActivity.MaxPageCache--;

                for (BrowserWindow bw : allWindows) {
                    bw.checkPagesSize();
                }
            }

            if (SettingActivity.MaxPageCache <= 4)
                Toast.makeText(this, R.string.Commons_NoticeLowMemory, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

        }
    }

    @Override
    public boolean checkFullScreen() {
        // Full screen is on when the base class reports it or the device is in landscape. In full
        // screen the top bar is removed without animation.
        isFullScreen = super.checkFullScreen();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFullScreen = true;
        }
        topBarFragment.setFullScreen(isFullScreen);
        if (isFullScreen)
            hideTopBar(false);
        return isFullScreen;
    }

    /**
     * 检查网页图片是否应该加载
     */
    public void checkImageLoad() {
        // Reads the image-loading preference on each call, and loads images when it is unset.
        getWebView().getSettings()
                .setLoadsImagesAutomatically(
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                                "setting_imageload", true));
    }

    /**
     * 显示当前页面的信息
     */
    public void openPageInfo() {
        CommonActivity.startMe(this, R.layout.pageinfo_layout, new CommonActivity.CommonActivityListener() {
            @Override
            public void onCreateFinish(CommonActivity activity) {
                // Fills the info screen from the showing window's current page. The home page is
                // shown as about:start instead of its real URL.
                WebPage nowPage = MainActivity.getInstance().getShowingWindow().getNowPage();

                ((TextView) activity.findViewById(R.id.PageInfo_Name)).setText(nowPage.getTitle());

                String url = nowPage.getUrl();
                if (url.equals(BrowserWindow.getHomeUrl()))
                    url = "about:start";
                ((TextView) activity.findViewById(R.id.PageInfo_Address)).setText(url);
                ((EditText) activity.findViewById(R.id.PageInfo_Source)).setText(nowPage.getHtml());
            }
        });
    }

    /**
     * 显示添加书签的对话框
     */
    public boolean showAddBookmarkDialog() {
        // Offers the dialog only for a non-empty URL that is not the home page, and returns false
        // otherwise. The top bar's bookmark state is refreshed when the dialog closes.
        if (showingWindow.getUrl() != null && showingWindow.getUrl().length() > 0
                && !showingWindow.getUrl().equals(BrowserWindow.getHomeUrl())) {
            BookmarkDialogBuilder ad = new BookmarkDialogBuilder(this, -1,
                    showingWindow.getTitle(), showingWindow.getUrl(), "");
            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    topBarFragment.refreshNowPageFavState();
                }
            });
            ad.create().show();
            return true;
        }

        return false;
    }

    public boolean removeNowPageBookmark() {
        // Deletes the bookmark whose id is looked up from the showing window's URL. Any database
        // error yields false.
        boolean result = false;
        try {
            DbAdapter db = DbAdapter.getInstanse(this);
            db.open();
            result = db.deleteBookmark(db.getBookmarkIdFromUrl(showingWindow.getUrl()));
            db.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 显示或隐藏下面的菜单
     */
    public void showOrDismissMenu() {
        // Acts as a toggle: showMenu returns false when the menu is already visible, and only then
        // is the menu dismissed.
        if (showMenu()) {
            return;
        }

        dismissMenu();
    }

    /**
     * 显示菜单
     */
    private boolean showMenu() {
        try {
            // Handles both a menu that was never added and one that was added but hidden. The top
            // bar and the dimming shadow come in with it.
            centerContentFront.setVisibility(View.VISIBLE);
            if (!menuFragment.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.show_totop, R.anim.dismiss_tobottom);
                transaction.add(centerContentFront.getId(), menuFragment);
                transaction.commitAllowingStateLoss();

                showTopBar(true);
                shadowView.fadeIn();
                return true;
            } else if (menuFragment.isHidden()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.show_totop, R.anim.dismiss_tobottom);
                transaction.show(menuFragment);
                transaction.commitAllowingStateLoss();
                showTopBar(true);
                shadowView.fadeIn();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean dismissMenu() {
        try {
            // Returns true only when the menu was visible and is now being hidden, which lets the
            // back key consume that press.
            if (!menuFragment.isHidden()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.show_totop, R.anim.dismiss_tobottom);
                transaction.hide(menuFragment);
                transaction.commitAllowingStateLoss();

                hideTopBar(true);
                shadowView.fadeOut();
                return true;
            }
        } catch (Exception e2) {
        }
        return false;
    }

    /**
     * 显示或隐藏窗口列表
     */
    public void showOrDismissWindowsList() {
        // Same toggle as the menu: the list is dismissed only when showWindowsList finds nothing
        // to show.
        if (showWindowsList())
            return;
        dismissWindowsList();
    }

    /**
     * 显示窗口菜单
     */
    public boolean showWindowsList() {
        try {
            centerContentFront.setVisibility(View.VISIBLE);
            // A hidden list is shown and its contents refreshed 100 ms later; a list that was
            // never added is added instead. The shadow fades in either way.
            if (windowsListFragment.isHidden()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.show_totop, R.anim.nochange_alpha);
                transaction.show(windowsListFragment);
                transaction.commitAllowingStateLoss();

                getUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        windowsListFragment.refreshWindowList(true);
                    }
                }, 100);
                shadowView.fadeIn();
                return true;
            } else if (!windowsListFragment.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.show_totop, R.anim.nochange_alpha);
                transaction.add(centerContentFront.getId(), windowsListFragment);
                transaction.commitAllowingStateLoss();
                shadowView.fadeIn();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean dismissWindowsList() {
        try {
            // Returns true only if it hid a visible list. The back key relies on this to decide
            // whether the press was consumed.
            if (!windowsListFragment.isHidden()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.nochange_alpha, R.anim.dismiss_tobottom);
                transaction.hide(windowsListFragment);
                transaction.commitAllowingStateLoss();
                shadowView.fadeOut();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 显示上方导航
     */
    public void showTopBar(boolean anim) {
        // Does nothing if the bar is already shown. With anim, the bar slides down over 300 ms
        // from above, by the WebView's hidden-title height.
        if (topBarFragment.isHidden()) {
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.show(topBarFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (anim) {
                TranslateAnimation ta = new TranslateAnimation(0, 0,
                        -getWebView().getHideTitleHeight(), 0);
                ta.setDuration(300);
                topBar.startAnimation(ta);
            }
        }
    }

    /**
     * 隐藏topbar，anim为true时先播放动画再隐藏
     */
    public void hideTopBar(boolean anim) {
        // Without animation the bar is hidden at once. With animation it slides up over 300 ms and
        // is hidden when the slide ends, but only when the page is not loading or full screen is
        // on. Otherwise the call does nothing and the bar stays visible during loading.
        if (anim == false) {
            removeTopBar();
            return;
        }

        if (!showingWindow.isLoading() || isFullScreen) {
            TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
                    -getWebView().getHideTitleHeight());
            ta.setDuration(300);
            topBar.startAnimation(ta);
            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeTopBar();
                }
            });
        }
    }

    /**
     * 彻底隐藏topbar
     */
    public void removeTopBar() {
        // The early return avoids committing a hide transaction for a bar that is already hidden.
        if (topBarFragment.isHidden())
            return;
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(topBarFragment);
            transaction.commitAllowingStateLoss();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void hideBottomBarExtra() {
        // The extra area under the bottom bar holds at most one view: hiding empties it, and
        // showing replaces whatever was there.
        FrameLayout bottom_bar_extra = (FrameLayout) findViewById(R.id.bottom_bar_extra);
        bottom_bar_extra.removeAllViews();
        bottom_bar_extra.setVisibility(View.GONE);
    }

    public void showBottomBarExtra(View content) {
        FrameLayout bottom_bar_extra = (FrameLayout) findViewById(R.id.bottom_bar_extra);
        bottom_bar_extra.removeAllViews();
        bottom_bar_extra.addView(content);
        bottom_bar_extra.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新基本参数的显示
     */
    public void refreshBaseParamView() {
        // If the base-parameter container is not ready yet, the refresh is retried once after 300
        // ms.
        if (scriptListFragment.getScriptBaseContain() != null) {
            scriptListFragment.getScriptBaseContain().refreshView();
        } else {
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scriptListFragment.getScriptBaseContain().refreshView();
                }
            }, 300);
        }
    }

    /**
     * 刷新脚本显示列表
     *
     */
    public void refreshScriptListView(boolean isJustNowPage) {
        scriptListFragment.refreshScriptList(isJustNowPage);
    }

    /**
     * 显示脚本列表
     */
    public void showScriptListFragment() {
        // The script container view is made visible before the fragment is asked to show itself.
        View scriptParent = findViewById(R.id.center_context_front_script);
        if (scriptParent != null)
            scriptParent.setVisibility(View.VISIBLE);
        scriptListFragment.show();
    }

    /**
     * 隐藏脚本列表
     */
    public void hideScriptListFragment() {
        scriptListFragment.hide();
    }

    public boolean isScriptListFragmentShowed() {
        return scriptListFragment.isShowed();
    }

    public ZDWebView getWebView() {
        return webviewFragment.getWebview();
    }

    /**
     * 当前显示窗口改变了,注意，这里的oldWindow可能是空的
     */
    public void noticeShowingWindowChange(BrowserWindow oldWindow) {
        if (webviewFragment == null)
            webviewFragment = new WebViewFragment();
        ZDWebView webview = getWebView();
        if (webview != null){
            webview.setClearHistoryFlag(true);
        }

        // Cookies the old window picked up in the WebView are written back to its own store before
        // the showing window's cookies replace them. A null oldWindow skips this, as after a
        // close.
        if (oldWindow != null) {
            sycnWebviewCookieToWindow(oldWindow, oldWindow.getUrl());
        }

        sycnShowingWindowCookiesToWebView();

        // Every view that depends on the showing window is then refreshed: page, progress, name,
        // recording badge, base parameters, and the script list with isJustNowPage true.
        noticeRefreshNowPage(showingWindow);
        noticeProgressChange(showingWindow);
        noticeWindowNameChange();
        refreshRecordView();
        refreshBaseParamView();
        refreshScriptListView(true);
    }

    /**
     * True between onPause and onResume.
     */
    private boolean isPause;

    /**
     * Window whose cookies are waiting to be pushed into CookieManager. It is reset to null once
     * the push is done, so the next switch syncs again even if it returns to the same window.
     */
    private BrowserWindow preSycnCookieWindow;

    /**
     * Runs on the UI handler, first 50 ms after a switch and then every 100 ms until CookieManager
     * reports no cookies. Only then are the pending window's cookies written in.
     */
    private Runnable syscCookieRun = new Runnable() {
        @Override
        public void run() {
            try {
                final CookieManager cm = CookieManager.getInstance();
                if (cm.hasCookies() == false) {
                    if (preSycnCookieWindow != showingWindow) {
                        // 窗口已经切换，不再同步
                        return;
                    }
                    final List<Cookie> dbCookies = preSycnCookieWindow.getCookieStore().getCookies();
                    // Each stored cookie is split into a domain and a cookie string. Cookies that
                    // parseCookie cannot convert come back null and are skipped, and the domain is
                    // turned into a URL for setCookie.
                    for (int x = 0, y = dbCookies.size(); x < y; x++) {
                        Cookie dbCookie = dbCookies.get(x);
                        String[] arrs = WebCoreHelper.parseCookie(dbCookie);
                        if (arrs != null)
                            cm.setCookie(
                                    WebCoreHelper.getUrlFormCookieDomain(arrs[0]), arrs[1]);
                    }
                    preSycnCookieWindow = null;
                    return;
                }

                // 还有残留的Cookie，清除后稍后再试
                cm.removeAllCookie();

                getUiHandler().postDelayed(syscCookieRun, 100);
            } catch (Exception e) {
            }
        }
    };

    // 从窗口中同步cookie至webview
    private void sycnShowingWindowCookiesToWebView() {
        if (SettingActivity.isPreventSyncCookie())// 禁止Cookie传递到WebView
            return;

        // Only a change of window starts a sync. CookieManager is cleared, any pending push for an
        // earlier window is cancelled, and the push for this window runs 50 ms later.
        if (preSycnCookieWindow != showingWindow) {
            try {
                preSycnCookieWindow = showingWindow;
                CookieManager.getInstance().removeAllCookie();

                getUiHandler().removeCallbacks(syscCookieRun);
                getUiHandler().postDelayed(syscCookieRun, 50);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } // 如果和上次是同一个窗口，则不进行Sycn。

    }

    /**
     * Mirrors a single cookie into the WebView. Null cookies are ignored, and nothing is pushed
     * while paused or when syncing to the WebView is turned off.
     */
    public void addCookiesToWebview(Cookie cookie) {
        if (cookie != null && isPause == false) {
            if (SettingActivity.isPreventSyncCookie())// 禁止Cookie传递到WebView
                return;
            CookieManager cm = CookieManager.getInstance();
            String[] arrs = WebCoreHelper.parseCookie(cookie);
            if (arrs != null)
                cm.setCookie(WebCoreHelper.getUrlFormCookieDomain(arrs[0]), arrs[1]);
        }
    }

    /**
     * 将cookie字符串添加到窗口的cookie中
     */
    private void addCookieToWebCore(BrowserWindow bw, final String url, String cookiesString) {
        // Merges the WebView's cookie header for url into the window's store. Each parsed cookie
        // is checked against stored cookies whose domain is a substring of its own domain and that
        // have the same name. An equal value skips it; a different value makes it take the stored
        // domain, path and any expiry. For example, a new sid for a.b.test matches a stored sid
        // for .b.test and is saved under .b.test.
        if (cookiesString == null || cookiesString.length() == 0)
            return;
        List<BasicClientCookie> cookies = WebCoreHelper.parseCookie(url, cookiesString);
        if (cookies == null)
            return;
        List<Cookie> dbCookies = bw.getCookieStore().getCookies();
        NextWebCookie:
        for (BasicClientCookie cookie : cookies) {
            try {

                for (Cookie dbCookie : dbCookies) {
                    // 设置的Cookie域名可能包含已有Cookie的域名，也视为同一个
                    if (cookie.getDomain().contains(dbCookie.getDomain())) {
                        if (cookie.getName().equals(dbCookie.getName())) {
                            if (cookie.getValue().equals(dbCookie.getValue()))
                                continue NextWebCookie;

                            cookie.setDomain(dbCookie.getDomain());
                            cookie.setPath(dbCookie.getPath());

                            if (dbCookie.getExpiryDate() != null)
                                cookie.setExpiryDate(dbCookie.getExpiryDate());
                        }
                    }
                }

                // Every cookie that was not skipped is added. An exception affects only the cookie
                // being processed.
                bw.addCookie(cookie);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sycnWebviewCookieToWindow(BrowserWindow bw, String url) {
        if (SettingActivity.isPreventSyncCookie())// 禁止Cookie传递到WebCore
            return;
        // Copies CookieManager's cookies for url into the window. This is skipped when the WebView
        // is missing, the window is null or running a script, or url is empty.
        if (getWebView() != null && bw != null && !bw.isRunningScript() && !TextUtils.isEmpty(url)) {
            try {
                CookieManager cm = CookieManager.getInstance();
                String cookiesString = cm.getCookie(url);
                addCookieToWebCore(bw, url, cookiesString);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将WebView的Cookie同步到这个页面自带的WebCore中
     */
    public void sycnWebviewCookieToShowingPageWebCore(String url) {
        sycnWebviewCookieToWindow(showingWindow, url);
    }

    private void initRecordingView() {
        // The recording badge is created once and added to the bottom-left corner of the page
        // area. Its close button stops recording on whichever window is showing at the time of the
        // click.
        if (recordingView == null) {
            recordingView = View.inflate(this, R.layout.script_recording_tv, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.BOTTOM);
            params.bottomMargin = (int) App.convertDpi(2);
            params.leftMargin = (int) App.convertDpi(2);

            recordingView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showingWindow.setRecording(false);
                }
            });

            FrameLayout centerCtx = (FrameLayout) findViewById(R.id.center_context);
            centerCtx.addView(recordingView, params);
        }
    }

    public void refreshRecordView() {
        // Nothing is built until a showing window records. After that, the badge is shown or
        // hidden to match the showing window, and the menu items are refreshed.
        if (recordingView != null || getShowingWindow().isRecording()) {
            if (recordingView == null)
                initRecordingView();
            if (getShowingWindow().isRecording())
                recordingView.setVisibility(View.VISIBLE);
            else
                recordingView.setVisibility(View.GONE);

            if (menuFragment != null)
                menuFragment.refreshItems();
        }
    }

    // 更新窗口的名字
    public void noticeWindowNameChange() {
        // Goes through runOnUiThread, so it can be called from any thread.
        runOnUiThread(refreshWindowName);
    }

    // 更新窗口的个数
    public void noticeWindowsCountChange() {
        // The window list fragment is refreshed directly; the bottom bar's count goes through
        // runOnUiThread.
        windowsListFragment.refreshWindowList(true);
        runOnUiThread(refreshWindowCountRun);
    }

    public int getShowingWindowIndex() {
        return getWindowIndex(showingWindow);
    }

    public int getWindowIndex(BrowserWindow bw) {
        // Returns -1 when bw is not in the list.
        return allWindows.indexOf(bw);
    }

    /**
     * Overloads that default to no URL and to showing the new window.
     */
    public BrowserWindow newWindow() {
        return newWindow(null, true);
    }

    public BrowserWindow newWindow(String url) {
        return newWindow(url, true);
    }

    public BrowserWindow newWindow(boolean showIt) {
        return newWindow(null, showIt);
    }

    /**
     * 新建一个窗口
     */
    public BrowserWindow newWindow(String url, boolean showIt) {
        // Returns null when canNewAWindow refuses.
        if (canNewAWindow(url, showIt)) {
            return newWindowImpl(url, showIt);
        }
        return null;
    }

    private BrowserWindow newWindowImpl(String url, boolean showIt) {
        // New windows go at the end of the list. When the window is shown, the script list first
        // saves its position for the old window. The switch then receives the old window so its
        // cookies are written back, and the WebView is cleared of the old page.
        final BrowserWindow bw = new BrowserWindow(this, url);
        allWindows.add(bw);
        if (showIt) {
            if (showingWindow != null) {
                scriptListFragment.saveShowingWindowPosition();
            }
            BrowserWindow oldWindow = showingWindow;
            showingWindow = bw;
            noticeShowingWindowChange(oldWindow);
            if (getWebView() != null)
                getWebView().clearView();
        }
        noticeWindowsCountChange();

        // The help prompt appears each time a second or later window is opened and shown, until
        // the user picks the never-notice button.
        if (allWindows.size() > 1 && showIt) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean firstNewWindow = pref.getBoolean("first_new_window", true);
            if (firstNewWindow) {
                new BasicDialogBuilder(getInstance())
                        .setTitle(R.string.Commons_Prompt)
                        .setMessage(R.string.Help_NewWindowPrompt)
                        .setNegativeButton(R.string.Commons_NeverNotice,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pref.edit().putBoolean("first_new_window", false).commit();
                                    }
                                }).setPositiveButton(null).create().show();
            }
        }

        return bw;
    }

    public boolean canNewAWindow() {
        return canNewAWindow(null, false);
    }

    public boolean canNewAWindow(String url, boolean showIt) {
        int maxCount = getLimitWindowCount();
        int currWindowCount = allWindows.size();

        return true;
    }

    /**
     * 显示指定序号的窗口
     */
    public boolean showWindow(int index) {
        // Returns false for an index out of range or already showing. Otherwise it saves the
        // script list position and switches.
        if (index < 0 || index >= allWindows.size() || index == getShowingWindowIndex())
            return false;
        scriptListFragment.saveShowingWindowPosition();
        BrowserWindow oldWindow = showingWindow;
        showingWindow = allWindows.get(index);
        noticeShowingWindowChange(oldWindow);
        return true;
    }

    public void setShowingWindow(BrowserWindow bw) {
        // Works like showWindow but by reference, ignoring windows that are not in the list. It
        // also forces the WebView to rebind the new window's page.
        if (bw == null || !allWindows.contains(bw) || bw == showingWindow)
            return;
        scriptListFragment.saveShowingWindowPosition();
        BrowserWindow oldWindow = showingWindow;
        showingWindow = bw;
        noticeShowingWindowChange(oldWindow);
        refreshNowPageForce(bw);
    }

    /**
     * 关闭一个窗口，如果这个窗口被关闭，就显示其他一个能显示的窗口
     */
    public boolean closeWindow(BrowserWindow bw) {
        // The last remaining window can never be closed, and a background window is simply
        // removed. For the showing window, the window at the same index takes its place, or the
        // previous one if it was last. With three windows, closing index 2 shows the old index 1;
        // closing index 0 shows the old index 1, which is now at 0.
        int size = allWindows.size();
        if (size == 1)// 最后一个窗口必须保留
            return false;

        // preClose runs before removal in every branch except the single-window refusal.
        bw.preClose();

        if (bw != showingWindow) {
            boolean removed = allWindows.remove(bw);
            noticeWindowsCountChange();
            return removed;
        }
        int windowIndex = allWindows.indexOf(bw);
        if (windowIndex < 0 || windowIndex >= size)
            return false;
        if (windowIndex == size - 1)// 如果是最后一个窗口，应该选择前一个窗口
            --windowIndex;
        allWindows.remove(bw);
        showingWindow = allWindows.get(windowIndex);
        // null skips writing cookies back into the window being closed.
        noticeShowingWindowChange(null);
        noticeWindowsCountChange();
        return true;
    }

    public int getAllWindowsCount() {
        return allWindows.size();
    }

    public ArrayList<BrowserWindow> getAllWindows() {
        // Returns a copy, so callers can iterate while windows are added or closed.
        return new ArrayList<BrowserWindow>(allWindows);
    }

    public boolean isSomeWindowsRunningScript() {
        for (BrowserWindow bw : allWindows) {
            if (bw.isRunningScript())
                return true;
        }
        return false;
    }

    public void noticeProgressChange(final BrowserWindow bw) {

        // Only the showing window drives the progress UI. A value of 0, or 100 and above, means
        // finished; 1 to 99 is sent in arg1; negative values send nothing.
        if (showingWindow == bw) {
            int progress = bw.getProgress();
            if (progress >= 100 || progress == 0)
                getUiHandler().obtainMessage(Message_Progress_Finish, bw).sendToTarget();
            else if (progress > 0)
                getUiHandler().obtainMessage(Message_Progress_Loading, progress, 0, bw).sendToTarget();
        }
    }

    private Runnable refreshWindowName = new Runnable() {
        @Override
        public void run() {
            topBarFragment.refreshWindowName();
        }
    };

    private Runnable refreshWindowCountRun = new Runnable() {
        @Override
        public void run() {
            bottomBarFragment.changeMutiWindowTv(MainActivity.this.allWindows.size());
        }
    };

    public void refreshNowPageForce(final BrowserWindow bw) {
        // Forces the WebView to rebind the page on the UI thread; calls for background windows are
        // ignored.
        if (showingWindow == bw) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webviewFragment.bindWindow(showingWindow, true);
                }
            });
        }
    }

    public void noticeScriptPauseOrStop(final BrowserWindow window) {
        // After a script pauses or stops, if the showing window is idle but the WebView still
        // blocks network loads, a forced rebind is queued.
        if (showingWindow == window) {
            try {
                final ZDWebView webview = getWebView();
                MainActivity.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (window.isLoading() == false && webview.getSettings().getBlockNetworkLoads()) {
                            getUiHandler().obtainMessage(Message_RefreshPageForce, window)
                                    .sendToTarget();
                        }
                    }
                });

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    boolean isDestroy;

    private Runnable goBackAnimRunnable = new Runnable() {
        @Override
        public void run() {
            webviewFragment.showGoBackOnlyAnim();
        }
    };

    private Runnable goForwardAnimRunnable = new Runnable() {
        @Override
        public void run() {
            webviewFragment.showGoForwardOnlyAnim();
        }
    };

    public void noticeRefreshNowPage(final BrowserWindow bw) {
        // Always refreshes the window list entry, but only the showing window rebinds. A pending
        // page-finish message is replaced by a clear-draw message plus a new one, so only the
        // latest page is bound. While a script is running and playing, the title updates at once
        // and the binding waits 300 ms.
        windowsListFragment.refreshWindowList(false);
        if (showingWindow == bw) {
            Handler uiHandler = getUiHandler();
            if (uiHandler.hasMessages(Message_NewPageHTMLFinish)) {
                uiHandler.removeMessages(Message_NewPageHTMLFinish);
                uiHandler.sendEmptyMessage(Message_ClearPageDraw);
            }

            // 正在运行并播放脚本时，先更新标题，稍后再绑定页面
            if (showingWindow.isRunningAndPlaying()) {
                uiHandler.obtainMessage(Message_TitleChange, bw).sendToTarget();
                uiHandler.sendMessageDelayed(getUiHandler().obtainMessage(Message_NewPageHTMLFinish, bw), 300);
            } else
                uiHandler.obtainMessage(Message_NewPageHTMLFinish, bw).sendToTarget();
        }
    }

    public void noticeWebviewLoadingRes() {
        // Moves progress halfway toward all-finished each time the WebView loads a resource after
        // the HTML is done. For example, a gap of 20 advances by 10, then 5; a gap of 1 stops
        // moving because sub is 0.
        int currPageProgress = showingWindow.getProgress();
        if (currPageProgress >= BrowserWindow.Progress_HTMLFinished && currPageProgress < BrowserWindow.Progress_AllFinished) {
            int sub = (BrowserWindow.Progress_AllFinished - currPageProgress) / 2;
            if (sub > 0)
                showingWindow.setProgress(currPageProgress + sub);
        }
    }

    public void noticeWebviewLoadFinish(final BrowserWindow bw) {
        // Only the showing window counts. Progress at or past the read stage, or 0, is set to
        // all-finished, and the finish message follows 100 ms later; the page scroll is restored
        // in every case.
        if (bw != showingWindow)
            return;

        if (bw.getProgress() >= BrowserWindow.Progress_Readed || bw.getProgress() == 0) {
            bw.setProgress(BrowserWindow.Progress_AllFinished);
            getUiHandler().sendMessageDelayed(getUiHandler().obtainMessage(Message_NewPageAllFinish, bw), 100);
        }

        // 手动恢复滚动高度
        getWebView().restorePageScrollByJs(bw.getNowPage());
    }

    public void showGoBackAnim() {
        runOnUiThread(goBackAnimRunnable);
    }

    public void showGoForwardAnim() {
        runOnUiThread(goForwardAnimRunnable);
    }

    public void stopLoading() {
        showingWindow.stopLoading();
        webviewFragment.getWebview().stopLoading();
        hideTopBar(true);
        // hideTopBar skips its animation while the window still reports loading, so a second
        // attempt one second later hides the bar once stopping has taken effect.
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideTopBar(true);
            }
        }, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key closes the window list and toggles the menu. Back closes an open menu or,
        // failing that, an open window list, one per press. Otherwise it goes back in history
        // unless a script is running, in which case the press is swallowed; with no history it
        // asks to exit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {//菜单按钮
                dismissWindowsList();
                showOrDismissMenu();
                return true;
            }
            case KeyEvent.KEYCODE_BACK: {

                if (dismissMenu() || dismissWindowsList())
                    return true;
                if (showingWindow.canGoback()) {
                    if (getShowingWindow().getScriptManager().isRunningScript()) {
                        return true;
                    }

                    showingWindow.clickGoBack(true);
                    return true;

                } else {
                    askExitApp();
                    return true;
                }
            }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // The system selection bar is kept only for editable fields. Elsewhere it is closed, and
        // the WebView's own selection handles are updated 500 ms later.
        if (getWebView().getHitTestResult().getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
            return;
        }

        mode.finish();
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getWebView().updateSelectionByHandles();
            }
        }, 500);
    }


    /**
     * Opens leave mode after five minutes without interaction, unless the activity is paused or
     * the setting is off by then.
     */
    private Runnable userLeaveRun = new Runnable() {
        @Override
        public void run() {
            if (SettingActivity.canLeaveMode()) {
                if (isPause)
                    return;

                CommonFloatActivity.startMe(MainActivity.this, R.layout.leave_mode_layout, null);
            }
        }
    };


    private void updateWaitLeaveMode(boolean isResume) {
        // Always cancels the pending timer first, so each interaction restarts the five minutes
        // and a pause stops them.
        getUiHandler().removeCallbacks(userLeaveRun);
        if (isResume) {
            if (SettingActivity.canLeaveMode()) {
                getUiHandler().postDelayed(userLeaveRun, 1000 * 60 * 5);//五分钟无操作后进入离开模式
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        updateWaitLeaveMode(true);
    }


    private void initFrontia() {

    }

    private void initAD() {

    }

    private void increaseLaunchAppTime() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int launchAppTime = pref.getInt("launchAppTime", 0);
        pref.edit().putInt("launchAppTime", launchAppTime + 1).commit();
    }

    /**
     * Asks for praise once launches exceed the stored threshold, which defaults to 20, and returns
     * true so askExitApp waits. Declining or cancelling raises the threshold by 40; the other two
     * buttons raise it by 100. For example, on launch 21 a decline sets 60 and calls askExitApp
     * again, which now finds 21 <= 60 and shows the exit dialog.
     */
    private boolean mayAskPraiseMe() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int launchAppTime = pref.getInt("launchAppTime", 0);
        int askTime = pref.getInt("askPraiseMeTime", 20);

        if (launchAppTime <= askTime)
            return false;

        new BasicDialogBuilder(this).setTitle(R.string.Commons_Prompt)
                .setMessage(R.string.Commons_PleasePraiseMe)
                .setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit().putInt("askPraiseMeTime", askTime + 40).commit();
                        askExitApp();
                    }
                })
                .setNeutralButton(R.string.Commons_NeverNotice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit().putInt("askPraiseMeTime", askTime + 100).commit();
                    }
                })
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit().putInt("askPraiseMeTime", askTime + 100).commit();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pref.edit().putInt("askPraiseMeTime", askTime + 40).commit();
                    }
                }).create().show();
        return true;
    }

    public void askExitApp() {
        // Shows the exit dialog, whose restore checkbox is remembered between exits. Confirming
        // unbinds and stops the script service and counts the exit. When the box is checked, it
        // also marks a normal exit and saves every window with save(false). Each window is then
        // pre-closed and the activity finishes.
        if (mayAskPraiseMe())
            return;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final BasicDialogBuilder ad = new BasicDialogBuilder(this);
        ad.setTitle(R.string.Commons_ExitAppAsk).setIcon(R.drawable.ic_launcher)
                .setCheckBox(R.string.Commons_RestoreWindowsNextStart)
                .setChecked(pref.getBoolean("askExitAppCb", true))
                .setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            unbindService(serviceConnection);
                            stopService(new Intent(MainActivity.this, RunScriptService.class));
                        } catch (Exception ee) {

                        }

                        int askExitAppTime = pref.getInt("askExitAppTime", 0);
                        if (ad.isChecked()) {
                            pref.edit().putBoolean("askExitAppCb", true).putBoolean(Key_IsNormalExit, true)
                                    .putInt("askExitAppTime", askExitAppTime + 1).commit();


                            for (BrowserWindow bw : allWindows) {
                                bw.save(false);
                            }
                        } else
                            pref.edit().putBoolean("askExitAppCb", false)
                                    .putInt("askExitAppTime", askExitAppTime + 1)
                                    .commit();

                        for (BrowserWindow bw : allWindows) {
                            bw.preClose();
                        }

                        finish();
                    }
                })
                .setNegativeButton(R.string.Commons_Cancel,
                        null).create().show();
    }

    public static MainActivity getInstance() {
        return INSTANCE;
    }

    private int getLimitWindowCount() {
        return 200;
    }

    public BottomBarFragment getBottomBarFragment() {
        return bottomBarFragment;
    }

    public ProgressBar getFullScreenProgressBar() {
        return fullscreenProgressBar;
    }

    public ScriptListFragment getScriptListFragment() {
        return scriptListFragment;
    }

    public BrowserWindow getShowingWindow() {
        return showingWindow;
    }

    public TopBarFragment getTopBarFragment() {
        return topBarFragment;
    }

    /**
     * 主Handler，处理后台发往UI线程的消息
     */
    private Handler uiHandler = new WeakHandler(this) {
        // Runs on the UI thread. Messages whose obj is a BrowserWindow other than the showing one
        // are dropped, so late events from a window that was switched away from do not touch the
        // shared views.
        @Override
        public void handleMessage(Message msg) {
            // 消息不属于当前显示的窗口则忽略
            if (msg.obj != null && msg.obj instanceof BrowserWindow
                    && msg.obj != showingWindow)
                return;
            switch (msg.what) {
                case Message_Progress_Loading: {// 正在加载
                    if (isFullScreen == false) {
                        showTopBar(false);
                    }

                    int progress = msg.arg1;

                    // The stop button is shown only up to 40, and the bar made visible only below
                    // 70. For example, a first update at 55 shows the bar but not the stop button,
                    // and later updates at 70 or more only move the bar.
                    if (progress <= 40) {
                        bottomBarFragment.showStopBtn();
                    }

                    if (progress < 70) {
                        topBarFragment.setProgressVisibility(View.VISIBLE);
                    }

                    topBarFragment.setProgress(progress);
                    break;
                }
                case Message_Progress_Finish: { // 加载完毕
                    bottomBarFragment.dismissStopBtn();
                    topBarFragment.setProgressVisibility(View.INVISIBLE);
                    break;
                }

                case Message_TitleChange: {// 更改标题
                    topBarFragment.refreshNowPageFavState();
                    if (topBarFragment != null)
                        topBarFragment.setTitle(showingWindow.getTitle());
                    break;
                }
                case Message_NewPageHTMLFinish: {
                    bottomBarFragment
                            .changeBackBtnEnable(showingWindow.canGoback());
                    bottomBarFragment.changeForwardBtnEnable(showingWindow
                            .canGoForward());
                    bottomBarFragment.changeHomeBtnEnable(showingWindow
                            .canGoHome());

                    // While paused, the new page is not bound; the WebView is cleared instead, and
                    // onResume rebinds it.
                    if (isPause == false) {
                        webviewFragment.bindWindow(showingWindow);
                    } else {
                        ZDWebView webview = getWebView();

                        webview.clearView();

                        bottomBarFragment.dismissStopBtn();
                    }

                    topBarFragment.refreshNowPageFavState();
                    if (topBarFragment != null)
                        topBarFragment.setTitle(showingWindow.getTitle());

                    break;
                }
                case Message_ClearPageDraw: {
                    try {
                        ZDWebView webview = webviewFragment.getWebview();
                        webview.clearView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case Message_NewPageAllFinish: {// 页面全部加载完成
                    // On full completion, the top bar is hidden at once and the loading controls
                    // are cleared.
                    hideTopBar(false);
                    bottomBarFragment.dismissStopBtn();
                    topBarFragment.setProgressVisibility(View.INVISIBLE);

                    break;
                }

                case Message_RefreshPageForce: {
                    webviewFragment.bindWindow(showingWindow, true);
                    break;
                }
            }

        }

    };

    public Handler getUiHandler() {
        return uiHandler;
    }

    public boolean isPause() {
        return isPause;
    }

    public boolean isDestroy() {
        return isDestroy;
    }

}
