/*
 * Wraps one command's execution as a Runnable bound to a script manager. run does nothing when the
 * manager is stopped or paused. Otherwise it notifies the command's listener and runs the subclass
 * body through doRunScript with timing and crash reporting. It then reports completion to the
 * listener, the manager and the view. Commands that finish asynchronously use getRunNextListener,
 * which moves page-load results onto the script handler before setting state and advancing, or
 * postRunNextScript, which advances after a short delay.
 */
package com.js.jscom.script;

import android.os.Handler;

import com.js.jscom.App;
import com.js.jscom.CrashReport;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.util.ScriptTracker;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.WebCore;
import com.js.jscom.window.WebPage;

/**
 * 准备执行的指令
 */
public abstract class PreparedRunnable implements Runnable {
    protected ZDScriptManager scriptManager;
    RunnableScript runnableScript;
    /**
     * 页面加载完成后执行下一条指令的监听
     */
    private WebCore.LoadListener nextListener;

    public PreparedRunnable(ZDScriptManager scriptManager, RunnableScript runnableScript) {
        this.scriptManager = scriptManager;
        this.runnableScript = runnableScript;
    }

    @Override
    public final void run() {
        if (!scriptManager.isRunningScript() || scriptManager.isPause()) {
            return;
        }
        if (runnableScript.getRunningListener() != null) {
            runnableScript.getRunningListener().onPreRun(runnableScript);
        }
        // Set before the body runs, so isRuned reports true even if runscript throws.
        isRuned = true;
        // Measures only the synchronous part of runscript; work it posts elsewhere, such as page
        // loads, finishes after tracking.
        long timestampe = System.currentTimeMillis();
        doRunScript();
        ScriptTracker.trackScriptRunCustom(runnableScript, (System.currentTimeMillis() - timestampe));
        //指令执行监听
        if (runnableScript.getRunningListener() != null) {
            runnableScript.getRunningListener().onRunFinish(runnableScript, scriptManager);
        }
        scriptManager.onScriptRunFinish(runnableScript);
        runnableScript.postRefreshView(scriptManager);
    }

    private void doRunScript() {
        try {
            runscript();
        } catch (Throwable t) {
            try {
                // The wrapper's message joins the command type with the original exception's class
                // name and message, and the original stays attached as its cause.
                Throwable runExc = new ScriptRunException(runnableScript.getType() + " " + t.getClass().getName() + ": " + t.getMessage(), t);
                //获取最底层的异常
                Throwable rootExc = runExc;
                while (rootExc.getCause() != null) {
                    rootExc = rootExc.getCause();
                }
                try {
                    // initCause throws IllegalStateException when the root was built with a cause
                    // constructor, even one given a null cause, so the command text is attached
                    // only where allowed.
                    rootExc.initCause(new ScriptPrintException("script:" + runnableScript.toString()));
                } catch (Exception e) {
                    //无法附加指令信息时忽略
                }
                try {
                    CrashReport.postCatchedException(runExc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The exception state is set even when crash reporting itself failed.
            runnableScript.setState(ZDScript.getResString(R.string.state_script_run_exception),scriptManager);
            if(scriptManager.nextRunnable==this) {
                //如果自己还是下一条要跑的指令 报错后仍继续执行
                //如果自己不是下一条要跑的了 那么说明自己已经异步调用执行了
                //如果再执行一次 可能会多次调用nextrun
                scriptManager.runNextScript();
            }
        }
    }

    /**
     * Implementations may return before their work finishes, provided they later advance the
     * manager themselves or through getRunNextListener.
     */
    public abstract void runscript() throws Throwable;

    public WebCore.LoadListener getRunNextListener() {
        // Created once and reused, so repeated loads for the same runnable share one listener.
        if (nextListener == null) {
            nextListener = new WebCore.LoadListener() {
                @Override
                public void onFinish(final WebPage zdPage) {
                    //切换到指令执行的线程中处理
                    scriptManager.getRunScriptHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // A script stopped during the load does not advance.
                            if (!scriptManager.isRunningScript()) {
                                return;
                            }
                            if (zdPage == null || zdPage.isLoadErrorPage()) {
                                //页面加载失败
                                runnableScript.setState(ZDScript.getResString(R.string.state_loadurl_fail), scriptManager);
                                if (runnableScript.getRunningListener() != null) {
                                    runnableScript.getRunningListener().onExecutingFinish(runnableScript, scriptManager);
                                }
                                //正在执行的指令要回退一步
                                scriptManager.preRunningScriptIndex--;
                                //是否进行暂停
                                if (SettingActivity.isPauseWhenLoadurlError()) {
                                    String errorStr = App.getContext().getString(R.string.Script_ScriptLoadurlFail);
                                    MyUtils.notice(MainActivity.getInstance(), scriptManager.getBrowserWindow(), errorStr, errorStr);
                                    scriptManager.pause();
                                } else {
                                    scriptManager.runNextScript();
                                }
                                return;
                            }
                            // The state is replaced only when isRunSuc reports false, so a state
                            // the command already set is kept.
                            if (!runnableScript.isRunSuc()) {
                                //如果未设置成功,则在此设置
                                runnableScript.setState(ZDScript.getResString(R.string.state_success), scriptManager);
                            }
                            if (runnableScript.getRunningListener() != null) {
                                runnableScript.getRunningListener().onExecutingFinish(runnableScript, scriptManager);
                            }
                            scriptManager.runNextScript();
                        }
                    });

                }
            };
        }
        return nextListener;
    }

    /**
     * 延迟10ms后执行下一条指令
     */
    public void postRunNextScript(Handler handler) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scriptManager.runNextScript();
            }
        }, 10);
    }

    /**
     * Once set to true, it is never cleared in this class.
     */
    private boolean isRuned = false;

    public boolean isRuned() {
        return isRuned;
    }
}
