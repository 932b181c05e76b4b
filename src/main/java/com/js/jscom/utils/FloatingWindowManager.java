/*
 * Shows a small draggable overlay bubble over other apps. The bubble reports the script state of
 * the browser window that MainActivity is showing, and a tap on it opens a larger overlay popup.
 * The popup lists that window's scripts and all browser windows, with pause, run, stop and
 * new-window controls. All state is static: one WindowManager shared by both overlay views, their
 * layout params, and a main-looper Handler. That Handler drives two self-reposting loops, one
 * updating the bubble text every 3 seconds and one rebuilding the popup lists every second.
 * showFloatingWindow clears any earlier bubble first, a bubble tap calls showListDialog, and
 * removeOverlay, cleanup or hideFloatingWindow tear the views down, after which the loops stop.
 */
package com.js.jscom.utils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.script.RunnableScript;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.window.BrowserWindow;

import java.util.ArrayList;
import java.util.List;

public class FloatingWindowManager {

    private static final String TAG = "FloatingWindow";

    /**
     * Set by showFloatingWindow, or lazily by showListDialog if the popup opens first; it is kept
     * after hiding so later removals and updates reuse it.
     */
    private static WindowManager wm;
    /**
     * The bubble view, or null when no bubble is attached; the status loop stops once this is
     * null.
     */
    private static View floatingView;
    /**
     * The popup view, or null when the popup is closed; the popup refresh loop stops once this is
     * null.
     */
    private static View overlayView;
    /**
     * The bubble's layout params; the touch listener rewrites x and y while dragging and pushes
     * them back through updateViewLayout.
     */
    private static WindowManager.LayoutParams params;
    private static WindowManager.LayoutParams overlayParams;
    /**
     * Bound to the main looper, so both refresh loops touch views on the UI thread whatever thread
     * starts them.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so the loop can be cancelled with removeCallbacks; null means no status loop is
     * scheduled.
     */
    private static Runnable statusUpdateRunnable;
    private static Runnable overlayRefreshRunnable;
    private static Dialog listDialog;
    /**
     * True only after the bubble's addView succeeded; the status loop reposts itself only while
     * this holds.
     */
    private static boolean isShowing = false;
    /**
     * Per-gesture touch state of the bubble, reset on each ACTION_DOWN.
     */
    private static boolean isDrag = false;
    private static float down_x = 0;
    private static float down_y = 0;
    // The windows in the same positions as the popup's window rows; each refresh fills it anew.
    private static final List<BrowserWindow> windowList = new ArrayList<>();
    // The popup's text colour, also given to list rows the adapter builds later.
    private static int overlayTextColor = 0xFFFFFFFF;

    /**
     * 是否有悬浮窗权限
     */
    public static boolean canDrawOverlays(Context ctx) {
        // Before API 23 the overlay permission is granted at install time, so the check simply
        // reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(ctx);
        }
        return true;
    }

    /**
     * 请求悬浮窗权限
     */
    public static void requestOverlayPermission(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(ctx)) {
                try {
                    // Opens the system overlay-permission screen for this package; the result is
                    // not awaited, so callers must check canDrawOverlays again later.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + ctx.getPackageName()));
                    // NEW_TASK is needed because ctx may be a non-Activity context; if no activity
                    // handles the intent, the exception is only printed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 检查是否启用了悬浮窗内容显示
     */
    public static boolean isContentEnabled(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The default is true, so bubble content and the tap-to-open popup stay on until the
        // setting is explicitly turned off.
        return prefs.getBoolean("setting_FloatingWindowContent", true);
    }

    /**
     * 启动状态定时更新
     */
    private static void startStatusUpdate() {
        // 清除之前的任务
        if (statusUpdateRunnable != null) {
            // Removing the pending run first keeps at most one status loop scheduled, even if this
            // is called twice.
            handler.removeCallbacks(statusUpdateRunnable);
        }

        // 创建新的定时任务
        statusUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends itself by not reposting once the bubble is hidden or its view is
                // gone, so hiding needs no explicit cancel.
                if (isShowing && floatingView != null) {
                    TextView statusText = floatingView.findViewById(R.id.floating_status_text);
                    updateStatusText(statusText);
                    // 每3秒更新一次
                    handler.postDelayed(this, 3000);
                }
            }
        };

        // 立即执行一次
        handler.post(statusUpdateRunnable);
    }

    /**
     * 停止状态定时更新
     */
    private static void stopStatusUpdate() {
        // Cancels any pending run and forgets the runnable, so a later start builds a fresh one.
        if (statusUpdateRunnable != null) {
            handler.removeCallbacks(statusUpdateRunnable);
            statusUpdateRunnable = null;
        }
    }

    /**
     * 显示悬浮窗（仅主进程）
     */
    public static void showFloatingWindow(Context ctx) {
        // 检查是否是主进程
        if (!isMainProcess(ctx)) {
            // In any other process of the app this returns without showing anything, so only one
            // bubble exists per app.
            return;
        }

        // 检查权限
        if (!canDrawOverlays(ctx)) {
            // Without permission this returns silently; the caller must request permission and
            // call again.
            return;
        }

        // 先清理旧的悬浮窗
        cleanup();

        try {
            // Cached in the static field so showListDialog, the drag handler and
            // hideFloatingWindow all use the same manager.
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

            // 创建悬浮窗视图
            floatingView = LayoutInflater.from(ctx).inflate(R.layout.floating_window_layout, null);
            TextView statusText = floatingView.findViewById(R.id.floating_status_text);

            // With content disabled no status loop is started and the label stays fixed; a tap
            // then also does nothing.
            if (isContentEnabled(ctx)) {
                updateStatusText(statusText);
                startStatusUpdate();
            } else {
                statusText.setText("🌐 JS浏览器");
            }

            // 设置布局参数
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // TYPE_APPLICATION_OVERLAY is required from API 26 (O) on, older versions use
            // TYPE_PHONE; FLAG_NOT_FOCUSABLE keeps keyboard focus with whatever app is underneath.
            params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                android.graphics.PixelFormat.TRANSLUCENT);
            // START|TOP gravity makes x and y plain offsets from the top-left corner, so the
            // bubble starts 100 px down at the left edge.
            params.gravity = Gravity.START | Gravity.TOP;
            params.x = 0;
            params.y = 100;

            // 设置拖动和点击监听
            floatingView.setOnTouchListener(new View.OnTouchListener() {
                // Window position and raw finger position captured at ACTION_DOWN; a drag moves
                // the window by the total finger displacement from these.
                private int initialX, initialY;
                private float initialTouchX, initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            isDrag = false;
                            down_x = event.getRawX();
                            down_y = event.getRawY();
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // Movement is measured from the down point, not from the last event,
                            // so small jitter over a whole gesture still counts as a tap.
                            float diffX = Math.abs(event.getRawX() - down_x);
                            float diffY = Math.abs(event.getRawY() - down_y);

                            // A 10 px slop separates tap from drag: down at (200,300) then
                            // (205,308) gives 5 and 8, no drag; reaching (215,300) gives 15, so
                            // the bubble moves to initialX+15.
                            if (diffX > 10 || diffY > 10) {
                                isDrag = true;
                                params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                wm.updateViewLayout(floatingView, params);
                            }
                            return true;

                        case MotionEvent.ACTION_UP:
                            // A release with no drag is a tap; the content setting is read again
                            // here, so changing it takes effect without recreating the bubble.
                            if (!isDrag) {
                                // 总是检查内容开关状态
                                if (isContentEnabled(App.getContext())) {
                                    Log.d(TAG, "悬浮窗被点击");
                                    showListDialog();
                                }
                            }
                            return true;
                    }
                    // Other actions, such as cancel, are not consumed.
                    return false;
                }
            });

            // If addView throws, the catch leaves isShowing false, so the status loop posted above
            // finds it false and does not repost.
            wm.addView(floatingView, params);
            isShowing = true;
            Log.d(TAG, "悬浮窗已显示");
        } catch (Exception e) {
            Log.e(TAG, "显示悬浮窗失败", e);
            isShowing = false;
        }
    }

    /**
     * 更新状态文本
     */
    private static void updateStatusText(TextView statusText) {
        // Builds one of three labels: a fallback when there is no live activity or window, a
        // no-scripts label, or state, running script name and script count.
        if (statusText == null) return;

        // The activity instance may be gone while the bubble lives on, so every lookup is
        // null-checked before use.
        MainActivity act = MainActivity.getInstance();
        if (act == null || act.isFinishing()) {
            statusText.setText("🌐 JS浏览器\n点击展开");
            return;
        }

        BrowserWindow win = act.getShowingWindow();
        if (win == null) {
            statusText.setText("🌐 JS浏览器\n点击展开");
            return;
        }

        ZDScriptManager manager = win.getScriptManager();
        // A missing manager and an empty one get the same label.
        if (manager == null || manager.size() == 0) {
            statusText.setText("🌐 无脚本");
            return;
        }

        StringBuilder sb = new StringBuilder();

        // 脚本状态
        boolean isRunning = manager.isRunningScript();
        // Running-and-paused, running, and not running map to the three state lines.
        if (isRunning) {
            if (manager.isPause()) {
                sb.append("🌐 ⏸ 已暂停");
            } else {
                sb.append("🌐 🔄 正在执行");
            }
        } else {
            sb.append("🌐 ⏳ 等待中");
        }

        // 当前运行的脚本
        int currentRun = manager.getRunningScriptIndexBase1();
        // The index is 1-based with 0 or less meaning none, so 3 selects get(2).
        if (currentRun > 0) {
            ZDScript runningScript = manager.get(currentRun - 1);
            if (runningScript != null) {
                String scriptName = runningScript.getType();
                // Long names are cut so the bubble stays small: a 25-character name becomes its
                // first 20 characters plus "...".
                if (scriptName.length() > 20) {
                    scriptName = scriptName.substring(0, 20) + "...";
                }
                sb.append("\n").append(scriptName);
            }
        }

        // The total always closes the label, whether or not a script is running.
        sb.append("\n脚本: ").append(manager.size()).append("个");

        statusText.setText(sb.toString());
    }

    /**
     * 检查是否是主进程
     */
    private static boolean isMainProcess(Context ctx) {
        // Compares the name of the process with this pid against the package name, which Android
        // uses as the default main process name.
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            String mainProcessName = ctx.getPackageName();
            int myPid = android.os.Process.myPid();

            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.pid == myPid) {
                    return process.processName.equals(mainProcessName);
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }
        // If the lookup throws or finds no entry for this pid, the process is treated as main, so
        // the bubble is shown rather than suppressed.
        return true;
    }

    /**
     * 清理资源
     */
    private static void cleanup() {
        // Both loops stop before the views are detached, so neither runs against a removed view.
        stopStatusUpdate();
        stopOverlayRefresh();
        try {
            if (wm != null && floatingView != null) {
                wm.removeView(floatingView);
            }
            if (wm != null && overlayView != null) {
                wm.removeView(overlayView);
            }
        } catch (Exception e) {
            // 忽略异常
        }
        // The fields are reset even if removeView threw, so the next show starts from a clean
        // state.
        floatingView = null;
        overlayView = null;
        isShowing = false;
    }

    /**
     * 隐藏悬浮窗
     */
    public static void hideFloatingWindow() {
        // Unlike cleanup this does not cancel the loops directly; with isShowing false and both
        // views null, each loop ends on its next run without reposting.
        try {
            if (wm != null && floatingView != null) {
                wm.removeView(floatingView);
            }
            if (wm != null && overlayView != null) {
                wm.removeView(overlayView);
            }
        } catch (Exception e) {
        }
        floatingView = null;
        overlayView = null;
        isShowing = false;
    }

    /**
     * 显示列表对话框
     */
    private static void showListDialog() {
        // Any exception while building the popup is logged and the popup is not shown.
        try {
            // 先关闭已有的弹窗
            if (overlayView != null) {
                if (wm != null) {
                    try {
                        wm.removeView(overlayView);
                    } catch (Exception e) {}
                    overlayView = null;
                }
            }

            // Captured as final for the listeners below; it may be null, which each listener
            // checks.
            final MainActivity act = MainActivity.getInstance();
            // The application context suffices because the popup is a system overlay window, not
            // part of an activity.
            final android.content.Context ctx = App.getContext();

            // 加载弹窗布局
            overlayView = LayoutInflater.from(ctx).inflate(R.layout.floating_popup_layout, null);

            // ========== 1. 填充脚本列表 ==========
            ListView listScript = overlayView.findViewById(R.id.popup_script_list);
            List<String> scriptItems = new ArrayList<>();

            if (act != null && !act.isFinishing() && act.getShowingWindow() != null) {
                ZDScriptManager manager = act.getShowingWindow().getScriptManager();
                if (manager != null) {
                    // One row per script, in the manager's iteration order.
                    for (RunnableScript rs : manager) {
                        String type = rs.getType();
                        String state = rs.state;
                        String detail = getScriptDetail(rs);

                        // 根据状态添加不同标记
                        String statusIcon;
                        // Substring checks run in order and the first match wins, so a state
                        // containing both a success word and an execution word gets the success
                        // icon.
                        if (state != null && !state.isEmpty()) {
                            if (state.contains("成功")) {
                                statusIcon = "✅";
                            } else if (state.contains("失败") || state.contains("错误") || state.contains("异常")) {
                                statusIcon = "❌";
                            } else if (state.contains("正在执行") || state.contains("执行")) {
                                statusIcon = "🔄";
                            } else if (state.contains("暂停")) {
                                statusIcon = "⏸";
                            } else {
                                statusIcon = "⏳";  // 等待中
                            }
                        } else {
                            statusIcon = "⏳";  // 等待中
                        }

                        // 格式：图标 + 脚本名称
                        String itemText = statusIcon + " " + type;

                        // 添加脚本详细信息
                        if (!detail.isEmpty()) {
                            // The detail line appears only when getScriptDetail found something.
                            itemText += "\n   " + detail;
                        }

                        // 添加状态信息（非等待状态时）
                        if (state != null && !state.equals("等待中") && !state.isEmpty()) {
                            // The bracketed state is shown unless it is empty or exactly the
                            // waiting text.
                            itemText += "\n   [" + state + "]";
                        }

                        scriptItems.add(itemText);
                    }
                }
            }

            // A placeholder row keeps the list from being blank; the script list has no click
            // listener, so the placeholder does nothing.
            if (scriptItems.isEmpty()) {
                scriptItems.add("暂无脚本");
            }

            // SimpleAdapter here is the nested class below, not android.widget.SimpleAdapter.
            listScript.setAdapter(new SimpleAdapter(ctx, scriptItems));

            // ========== 2. 填充窗口列表 ==========
            ListView listWindow = overlayView.findViewById(R.id.popup_window_list);
            List<String> windowItems = new ArrayList<>();
            // windowList is refilled in the same order as the rows, so row i always maps to
            // windowList.get(i).
            windowList.clear();

            if (act != null && !act.isFinishing()) {
                BrowserWindow currentWindow = act.getShowingWindow();
                // Both the count and the list are read from the activity on every pass.
                for (int i = 0; i < act.getAllWindowsCount(); i++) {
                    BrowserWindow w = act.getAllWindows().get(i);
                    windowList.add(w);

                    String name = w.getWindowName();
                    // Unnamed windows get a 1-based fallback name, so index 0 is shown as 窗口1.
                    if (name == null || name.isEmpty()) {
                        name = "窗口" + (i + 1);
                    }
                    String url = w.getUrl();
                    // URLs longer than 30 characters are cut to 30 plus "...".
                    if (url != null && url.length() > 30) {
                        url = url.substring(0, 30) + "...";
                    }

                    // Reference equality marks the window the activity is currently showing.
                    String prefix = (w == currentWindow) ? "👁 " : "   ";
                    windowItems.add(prefix + name + "\n   " + (url != null ? url : ""));
                }
            }

            // With no windows windowList stays empty, so a tap on this placeholder fails the
            // bounds check in the listener.
            if (windowItems.isEmpty()) {
                windowItems.add("暂无窗口");
            }

            listWindow.setAdapter(new SimpleAdapter(ctx, windowItems));

            // 窗口点击事件
            listWindow.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                    // The bounds check ignores the placeholder row and any row whose window list
                    // has since changed in size.
                    if (pos < windowList.size() && act != null && !act.isFinishing()) {
                        act.setShowingWindow(windowList.get(pos));
                        // Refreshing at once moves the eye marker without waiting up to a second
                        // for the loop.
                        refreshOverlayContent();
                    }
                }
            });

            // ========== 3. 新建窗口按钮 ==========
            Button btnNew = overlayView.findViewById(R.id.btn_new_window);
            // findViewById returns null when the layout lacks the id, so a missing button is
            // skipped rather than crashing.
            if (btnNew != null) {
                btnNew.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (act != null && !act.isFinishing()) {
                            // The new window appears in the list on the immediate refresh.
                            act.newWindow();
                            refreshOverlayContent();
                        }
                    }
                });
            }

            // ========== 4. 关闭按钮 ==========
            Button btnClose = overlayView.findViewById(R.id.popup_close_btn);
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeOverlay();
                    }
                });
            }

            // ========== 5. 控制按钮 ==========
            LinearLayout controlLayout = overlayView.findViewById(R.id.popup_script_control);
            if (controlLayout != null) {
                // Drops whatever the layout placed in this row, so it holds just the three buttons
                // added below.
                controlLayout.removeAllViews();

                Button btnPause = new Button(App.getContext());
                btnPause.setText("⏸ 暂停");
                btnPause.setTextSize(11);
                btnPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The control buttons look up the activity again at click time instead of
                        // using the captured act, so they act on whichever window is showing then.
                        if (MainActivity.getInstance() != null &&
                            MainActivity.getInstance().getShowingWindow() != null) {
                            MainActivity.getInstance().getShowingWindow().getScriptManager().pause();
                            refreshOverlayContent();
                        }
                    }
                });

                Button btnPlay = new Button(App.getContext());
                btnPlay.setText("▶ 执行");
                btnPlay.setTextSize(11);
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainActivity.getInstance() != null &&
                            MainActivity.getInstance().getShowingWindow() != null) {
                            MainActivity.getInstance().getShowingWindow().getScriptManager().startRunScript();
                            refreshOverlayContent();
                        }
                    }
                });

                Button btnStop = new Button(App.getContext());
                btnStop.setText("⏹ 停止");
                btnStop.setTextSize(11);
                btnStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainActivity.getInstance() != null &&
                            MainActivity.getInstance().getShowingWindow() != null) {
                            MainActivity.getInstance().getShowingWindow().getScriptManager().stopRunning();
                            refreshOverlayContent();
                        }
                    }
                });

                controlLayout.addView(btnPause);
                controlLayout.addView(btnPlay);
                controlLayout.addView(btnStop);
            }

            // ========== 应用设置 ==========
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Sizes are stored as strings in dp; a non-numeric value makes parseInt throw, and the
            // outer catch then abandons the popup.
            String widthStr = prefs.getString("setting_FloatingWidth", "280");
            String heightStr = prefs.getString("setting_FloatingHeight", "400");
            int width = Integer.parseInt(widthStr);
            int height = Integer.parseInt(heightStr);

            // Colour names are mapped by applyBgColor and applyTextColor; unknown names fall back
            // to their defaults.
            String bgColor = prefs.getString("setting_FloatingBgColor", "black");
            String textColor = prefs.getString("setting_FloatingTextColor", "white");

            // 添加到窗口
            if (wm == null) {
                // The popup can open before any bubble was shown, so the manager is fetched here
                // if needed.
                wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            }

            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

            // dp are converted to pixels by density: 280 dp at density 2.75 gives 770 px.
            // FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it.
            overlayParams = new WindowManager.LayoutParams(
                (int)(width * ctx.getResources().getDisplayMetrics().density),
                (int)(height * ctx.getResources().getDisplayMetrics().density),
                type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                android.graphics.PixelFormat.TRANSLUCENT);
            // Centre gravity makes x and y offsets from the screen centre, which the drag handler
            // changes.
            overlayParams.gravity = Gravity.CENTER;

            // Colours are applied before attaching; applyTextColor also stores the colour for list
            // rows the adapters build later.
            applyBgColor(overlayView, bgColor);
            applyTextColor(overlayView, textColor);

            wm.addView(overlayView, overlayParams);

            // 拖动
            final float[] down = new float[2];
            // One-element arrays hold per-gesture state because the anonymous listener cannot
            // reassign captured locals.
            final int[] winPos = new int[2];
            final boolean[] moved = new boolean[1];

            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            down[0] = event.getRawX();
                            down[1] = event.getRawY();
                            winPos[0] = overlayParams.x;
                            winPos[1] = overlayParams.y;
                            moved[0] = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float mx = Math.abs(event.getRawX() - down[0]);
                            float my = Math.abs(event.getRawY() - down[1]);
                            // Same 10 px slop as the bubble, measured from the down point.
                            if (mx > 10 || my > 10) {
                                moved[0] = true;
                                overlayParams.x = winPos[0] + (int)(event.getRawX() - down[0]);
                                overlayParams.y = winPos[1] + (int)(event.getRawY() - down[1]);
                                wm.updateViewLayout(overlayView, overlayParams);
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A release without drag on the popup's root view closes the popup.
                            if (!moved[0]) {
                                removeOverlay();
                            }
                            return true;
                    }
                    return false;
                }
            });

            // 启动自动刷新
            startOverlayRefresh();

            Log.d(TAG, "覆盖层对话框已显示");
        } catch (Exception e) {
            Log.e(TAG, "显示对话框失败", e);
        }
    }

    /**
     * 刷新弹窗内容
     */
    private static void refreshOverlayContent() {
        // A no-op once the popup is closed, which also ends the refresh loop's work.
        if (overlayView == null) {
            return;
        }

        MainActivity act = MainActivity.getInstance();
        // With no live activity the lists keep their previous rows.
        if (act == null || act.isFinishing()) {
            return;
        }

        // ========== 1. 刷新脚本列表 ==========
        ListView listScript = overlayView.findViewById(R.id.popup_script_list);
        // Builds the same rows as showListDialog, so a change to the row format must be made in
        // both places.
        List<String> scriptItems = new ArrayList<>();

        if (act.getShowingWindow() != null) {
            ZDScriptManager manager = act.getShowingWindow().getScriptManager();
            if (manager != null) {
                for (RunnableScript rs : manager) {
                    String type = rs.getType();
                    String state = rs.state;
                    String detail = getScriptDetail(rs);

                    // 根据状态添加不同图标
                    String icon;
                    // Same first-match icon order as in showListDialog.
                    if (state != null && !state.isEmpty()) {
                        if (state.contains("成功")) {
                            icon = "✅";
                        } else if (state.contains("失败") || state.contains("错误") || state.contains("异常")) {
                            icon = "❌";
                        } else if (state.contains("正在执行") || state.contains("执行")) {
                            icon = "🔄";
                        } else if (state.contains("暂停")) {
                            icon = "⏸";
                        } else {
                            icon = "⏳";  // 等待中
                        }
                    } else {
                        icon = "⏳";  // 等待中
                    }

                    // 格式：图标 + 脚本名称
                    String itemText = icon + " " + type;

                    // 添加脚本详细信息
                    if (!detail.isEmpty()) {
                        itemText += "\n   " + detail;
                    }

                    // 添加状态信息（非等待状态时）
                    if (state != null && !state.equals("等待中") && !state.isEmpty()) {
                        itemText += "\n   [" + state + "]";
                    }

                    scriptItems.add(itemText);
                }
            }
        }

        // The placeholder keeps the list from being blank when the window has no scripts.
        if (scriptItems.isEmpty()) {
            scriptItems.add("暂无脚本");
        }

        // The adapters set when the popup opened take the fresh lists, so each list keeps its
        // scroll position.
        ((SimpleAdapter) listScript.getAdapter()).setItems(scriptItems);

        // ========== 2. 刷新窗口列表 ==========
        ListView listWindow = overlayView.findViewById(R.id.popup_window_list);
        // The window rows follow the same naming, truncation and marker rules as in
        // showListDialog.
        List<String> windowItems = new ArrayList<>();

        // Read once, so every row is compared against the same showing window.
        BrowserWindow currentWindow = act.getShowingWindow();

        // windowList is filled again with the rows, so a tap picks the window its row shows.
        windowList.clear();
        // Count and list are read on every pass, as in showListDialog.
        for (int i = 0; i < act.getAllWindowsCount(); i++) {
            BrowserWindow w = act.getAllWindows().get(i);
            windowList.add(w);
            String name = w.getWindowName();
            if (name == null || name.isEmpty()) {
                name = "窗口" + (i + 1);
            }
            String url = w.getUrl();
            if (url != null && url.length() > 30) {
                url = url.substring(0, 30) + "...";
            }

            // Reference equality marks the showing window with the eye prefix.
            boolean isCurrent = (w == currentWindow);
            String prefix = isCurrent ? "👁 " : "   ";
            windowItems.add(prefix + name + "\n   " + (url != null ? url : ""));
        }

        // With no windows, windowList stays empty and taps on the placeholder are ignored.
        if (windowItems.isEmpty()) {
            windowItems.add("暂无窗口");
        }

        ((SimpleAdapter) listWindow.getAdapter()).setItems(windowItems);
    }

    /**
     * 启动自动刷新
     */
    private static void startOverlayRefresh() {
        // Cancelling first keeps at most one popup loop scheduled.
        stopOverlayRefresh();

        overlayRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop stops itself once the popup is removed or no window manager exists.
                if (overlayView != null && wm != null) {
                    refreshOverlayContent();
                    // Reposts every 1000 ms, so script states in the popup lag by at most about a
                    // second.
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(overlayRefreshRunnable);
    }

    /**
     * 停止自动刷新
     */
    private static void stopOverlayRefresh() {
        // Cancels any pending run and forgets the runnable, so a later start builds a fresh one.
        if (overlayRefreshRunnable != null) {
            handler.removeCallbacks(overlayRefreshRunnable);
            overlayRefreshRunnable = null;
        }
    }

    /**
     * 移除覆盖层
     */
    private static void removeOverlay() {
        // The loop is stopped before removal so it never refreshes a detached view.
        stopOverlayRefresh();
        try {
            if (wm != null && overlayView != null) {
                wm.removeView(overlayView);
            }
        } catch (Exception e) {}
        // Cleared even if removeView threw, so a later showListDialog does not try to remove it
        // again.
        overlayView = null;
    }

    /**
     * 获取脚本详细信息
     */
    private static String getScriptDetail(RunnableScript rs) {
        // Picks one summary field from the script's JSON by matching substrings of its type; the
        // first matching branch wins, so order matters.
        try {
            org.json.JSONObject obj = rs.toJson();
            String type = rs.getType();

            if (type.contains("进入网址")) {
                String url = obj.optString("进入网址", "");
                // An empty URL is shown as the homepage label.
                return url.isEmpty() ? "主页" : url;
            } else if (type.contains("点击文字") || type.contains("点击元素")) {
                String text = obj.optString("点击文字", "");
                // Uses the click-text field, falling back to the element field when that is empty.
                return text.isEmpty() ? obj.optString("点击元素", "") : text;
            } else if (type.contains("提交表单")) {
                String url = obj.optString("表单地址", "");
                return url.isEmpty() ? "提交" : url;
            } else if (type.contains("等待元素")) {
                return obj.optString("等待文字", "");
            } else if (type.contains("延时")) {
                // Value and unit are joined with no separator.
                return obj.optString("延时数值", "") + obj.optString("延时单位", "");
            } else if (type.contains("运行插件")) {
                return obj.optString("运行插件", "");
            } else if (type.contains("运行本地")) {
                return obj.optString("运行本地脚本集", "");
            } else if (type.contains("验证码")) {
                return obj.optString("验证码图片地址", "");
            } else if (type.contains("文本替换")) {
                // Shows the before and after texts joined by an arrow.
                return obj.optString("替换前", "") + " → " + obj.optString("替换后", "");
            } else if (type.contains("提示")) {
                return obj.optString("提示内容", "");
            }

            // For other types, falls back to the first key, in the order keys() yields, with a
            // usable value.
            java.util.Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = obj.optString(key, "");
                // Values reading "null" and the type key itself are skipped, so the summary never
                // just repeats the type.
                if (!value.isEmpty() && !value.equals("null") && !key.equals("脚本类型")) {
                    return key + ": " + value;
                }
            }
        } catch (Exception e) {}

        // An empty result, from no match or any exception, makes callers add no detail line.
        return "";
    }

    /**
     * 简单的列表适配器
     */
    public static class SimpleAdapter extends android.widget.BaseAdapter {
        /**
         * Used only to inflate row views.
         */
        private Context context;
        private List<String> items;

        /**
         * The list is held by reference, not copied.
         */
        public SimpleAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        /** Shows new rows in place, without resetting the list's scroll position. */
        public void setItems(List<String> items) {
            // Swapping the list and calling notifyDataSetChanged redraws the rows in place instead
            // of replacing the adapter.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the rows have no stable identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; only new ones are inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.floating_popup_item, null);
            }
            TextView text = convertView.findViewById(R.id.item_text);
            text.setText(items.get(position));
            // The colour is set on every bind, so recycled rows follow the current popup text
            // colour.
            text.setTextColor(overlayTextColor);
            return convertView;
        }
    }

    /**
     * 应用背景颜色
     */
    private static void applyBgColor(View view, String color) {
        // The default setting "black" has no case of its own, so it takes the default branch, the
        // same colour as semi_black.
        switch (color) {
            case "blue":
                view.setBackgroundColor(0xFF1565C0);
                break;
            case "green":
                view.setBackgroundColor(0xFF2E7D32);
                break;
            case "red":
                view.setBackgroundColor(0xFFC62828);
                break;
            case "purple":
                view.setBackgroundColor(0xFF7B1FA2);
                break;
            case "white":
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case "transparent":
                view.setBackgroundColor(0x00000000);
                break;
            case "semi_black":
                view.setBackgroundColor(0xE6000000);
                break;
            case "semi_white":
                view.setBackgroundColor(0xE6FFFFFF);
                break;
            default:
                view.setBackgroundColor(0xE6000000);
                break;
        }
    }

    /**
     * 应用文字颜色
     */
    private static void applyTextColor(View view, String color) {
        // Unknown names keep the white default.
        int textColor = 0xFFFFFFFF;

        switch (color) {
            case "white":
                textColor = 0xFFFFFFFF;
                break;
            case "black":
                textColor = 0xFF000000;
                break;
            case "blue":
                textColor = 0xFF2196F3;
                break;
            case "green":
                textColor = 0xFF4CAF50;
                break;
            case "red":
                textColor = 0xFFF44336;
                break;
            case "yellow":
                textColor = 0xFFFFEB3B;
                break;
        }

        // Stored for rows the adapter inflates later, since the recursive pass below reaches only
        // views that already exist.
        overlayTextColor = textColor;
        setTextColorRecursive(view, textColor);
    }

    /**
     * 递归设置所有 TextView 的颜色
     */
    private static void setTextColorRecursive(View view, int color) {
        // Buttons are TextViews too, so the control buttons and list rows present now also take
        // the colour.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        // Recurses into every child, so nested layouts are fully covered.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColorRecursive(group.getChildAt(i), color);
            }
        }
    }

    /**
     * 检查是否正在显示
     */
    public static boolean isShowing() {
        // Reports the bubble's state only; the popup can be open or closed independently.
        return isShowing;
    }
}
