/*
 * Catches uncaught exceptions for the whole process once init has installed the singleton as the
 * default handler, keeping the handler that was installed before it. On a crash it first drops
 * certain threads, exception types and stack-trace texts. It then saves every open browser window,
 * merges device info into infos and writes a crash file beside the external cache directory. After
 * that it shows a toast and waits two seconds before handing over to the old handler or killing
 * the process. showCrashLogs reads back the files with the same name prefix and lets the user view
 * or share them, while ignoreExcepHandler is a separate handler that only logs and reports.
 */
package com.js.jscom.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.js.jscom.CrashReport;
import com.js.jscom.MainActivity;
import com.js.jscom.script.ScriptRunException;
import com.js.jscom.window.BrowserWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtExceptionHandler：线程未捕获异常控制器是用来处理未捕获异常的。
 * 如果程序出现了未捕获异常默认情况下则会出现强行关闭对话框 实现该接口并注册为程序中的默认未捕获异常处理
 * 这样当未捕获异常发生时，就可以做些异常处理操作
 * 例如：收集异常信息 等。
 * <p/>
 * UncaughtException处理类,当程序发生Uncaught异常的时候,
 * 有该类来接管程序,并记录日志，收集设备参数信息 保存在sd卡。
 */
public class AppCrashHandler implements Thread.UncaughtExceptionHandler {
    // 用来存储设备信息和异常信息
    private Map<String, Object> infos = new HashMap<>();
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Produces the readable time part of each crash file name; the epoch milliseconds appended
     * after it keep two crashes in the same second from sharing a name.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private Context mContext;

    /**
     * Shared by saveCrashInfo2File and the filter in showCrashLogs, so renaming it stops earlier
     * files from being listed.
     */
    public static final String CrashFileNameStart = "crash-";
    public static final String Key_LastCrashTime = "LastCrashTime";

    private AppCrashHandler() {
    }

    /**
     * Created eagerly when the class loads; with the constructor private, getInstance is the only
     * way to reach it.
     */
    private static AppCrashHandler INSTANCE = new AppCrashHandler();

    /**
     * Must run once, early, with a context that stays valid, because mContext is used later for
     * the crash directory and the toast. A second call would capture this same object as
     * mDefaultHandler.
     */
    public void init(Context ctx) {
        mContext = ctx;
        // 获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    @SuppressWarnings("deprecation")
    public void uncaughtException(Thread thread, Throwable ex) {
        // Printed before any filtering, so even the ignored exceptions below still reach the log.
        ex.printStackTrace();
        // 不是需要主动关闭 的异常
        if ("EventHandleThread".equals(thread.getName()) || ex instanceof ScriptRunException
                || ex instanceof WindowManager.BadTokenException) {
            // Returning here skips window saving, the report file, the toast and the delegation,
            // so this handler does not end the process in these cases.
            return;
        }

        // The whole stack trace as text, so the contains checks below match frames and causes
        // anywhere in it.
        String msg = MyUtils.printException(ex);
        if (msg.contains("com.baidu.frontia.base.stat.UpdaterWorker.run") || msg.contains("com.baidu.android.silentupdate")) {// 百度的自动更新
            return;
        }

        // Any ClassNotFoundException named in the trace is ignored, and so is one wrapped directly
        // inside a RuntimeException.
        if (msg.contains("java.lang.ClassNotFoundException")) {
            return;
        }

        if (ex instanceof RuntimeException && ex.getCause() instanceof ClassNotFoundException) {
            return;
        }

        // Windows are saved before the report is written; any exception here, including one from
        // MainActivity.getInstance(), is swallowed so the report is still written.
        try {// 保存窗口
            for (BrowserWindow win : MainActivity.getInstance().getAllWindows()) {
                win.save(false);
            }
        } catch (Exception e1) {
        }

        // 收集设备参数信息
        collectDeviceInfo(mContext);
        // 保存日志文件
        saveCrashInfo2File(ex);

        // A Toast needs a thread with a Looper, and the crashing thread's loop cannot be relied
        // on, so a new thread prepares its own; Looper.loop() does not return, so that thread runs
        // until the process ends.
        new Thread() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    Toast.makeText(mContext, "T_T 抱歉，软件出错了", Toast.LENGTH_LONG).show();
                    Looper.loop();// 启动消息循环
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        try {
            // Gives the toast about two seconds on screen before the process is handed off or
            // killed.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 如果自定义的没有处理则让系统默认的异常处理器来处理
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 收集设备参数信息
     *
     * @param ctx
     */
    public void collectDeviceInfo(Context ctx) {
        // putAll keeps entries from earlier calls and overwrites keys that repeat, so infos
        // carries over between calls in the same process.
        infos.putAll(DeviceInfo.getDeviceInfo());
    }

    /**
     * 保存错误信息到文件中
     *
     * @param ex
     * @return 返回文件名称
     */
    private String saveCrashInfo2File(Throwable ex) {
        // Each device entry becomes a key=value line, in HashMap iteration order, followed by the
        // full stack trace.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> entry : infos.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        sb.append(Log.getStackTraceString(ex));

        try {
            long timestamp = System.currentTimeMillis();
            String time = formatter.format(new Date());
            // Name pattern: prefix, formatted time, a dash, epoch milliseconds, then .txt.
            String fileName = CrashFileNameStart + time + "-" + timestamp
                    + ".txt";
            // When external storage is not mounted nothing is written, yet the file name is still
            // returned.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File dir = getCrashDir(mContext);
                // A null directory ends the save with null, without writing anything.
                if (dir == null)
                    return null;
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(new File(
                        dir.getPath(), fileName))) {
                    // getBytes uses the platform default charset; try-with-resources closes the
                    // stream even if the write throws.
                    fos.write(sb.toString().getBytes());
                }

            }
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parent of getExternalCacheDir(), the app's own folder on external storage; null when that
     * cache dir is unavailable or the call throws, and callers treat null as no crash directory.
     */
    public static File getCrashDir(Context context) {
        try {
            if (context.getExternalCacheDir() == null)
                return null;
            return context.getExternalCacheDir().getParentFile();
        } catch (Exception e) {
            return null;
        }
    }


    public static void showCrashLogs(final Context context) {
        // 显示错误信息, 把报错文件通过分享发给我
        // 读取错误文件
        final File crashDir = getCrashDir(context);
        if (crashDir == null)
            return;
        // File.list returns null if the directory is missing or unreadable, which is handled below
        // the same as no logs.
        final String[] list = crashDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(CrashFileNameStart);
            }
        });

        if (list != null && list.length != 0) {
            // The first dialog lists file names; picking one reads that file and opens a second
            // dialog with its text and a share button.
            new BasicDialogBuilder(context)
                    .setTitle("闪退日志")
                    .setItems(list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di,
                                            final int which) {
                            // which is the index of the tapped item, so it picks from the same
                            // list array the dialog shows.
                            final File file = new File(crashDir, list[which]);
                            try {
                                String msg = MyUtils
                                        .readInputStream(new FileInputStream(file));

                                new BasicDialogBuilder(context)
                                        .setTitle(file.getName())
                                        .setMessage(msg)
                                        .setNegativeButton("发送日志文",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {
                                                        // The cast needs context to be an Activity; any
                                                        // other Context throws ClassCastException when the
                                                        // share button is pressed.
                                                        MyUtils.shareFileToFriends((Activity) context,
                                                                file, "*/*");
                                                    }
                                                })
                                        .setPositiveButton(null).show();
                            } catch (Exception e1) {
                                // A read failure only prints, so no second dialog appears.
                                e1.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(null)// 一般errorFile都能读取
                    .show();
        } else {
            // Also shown when the directory exists but holds no file starting with the prefix.
            Toast.makeText(context, "没有记录到闪退日志", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 返回单例
     *
     * @return
     */
    public static AppCrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Handler for threads whose failures should not end the app: it writes no file and kills
     * nothing, only prints the exception and forwards it to CrashReport.
     */
    public static Thread.UncaughtExceptionHandler ignoreExcepHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
    };
}
