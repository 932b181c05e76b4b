/*
 * Tracks whether the app as a whole is in the foreground and tells registered listeners when that
 * changes. A paused activity schedules the background switch one second later, and any resume
 * before then cancels it, so moving between activities fires nothing; TRIM_MEMORY_UI_HIDDEN
 * switches at once. The shared isAppInBackground flag makes each transition fire only on a real
 * change. The handler, runnable and callbacks all run on the main thread.
 */
package com.js.jscom.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AppLifeHelper {
    /**
     * Starts false, so the first resume after launch notifies no one.
     */
    private static boolean isAppInBackground;// 应用在后台
    private static Object lifecycleCallbacks;// 切换前后台的监听器
    /**
     * Set by init before its early return, so addAppLifeListener triggers init only once.
     */
    private static boolean isInited;
    /**
     * Listeners are notified in the order added; adding the same one twice notifies it twice.
     */
    private static ArrayList<LifeListener> lifeListeners = new ArrayList<>();

    public interface LifeListener {
        public void onAppResume(Activity activity);

        public void onAppPause();
    }

    public static class SimpleLifeListener implements LifeListener {

        @Override
        public void onAppResume(Activity activity) {
        }

        @Override
        public void onAppPause() {
        }

    }

    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable gotoBackgroundRun = new Runnable() {
        @Override
        public void run() {
            appGotoBackground();// 显式说明了是APP切换到后台
        }
    };

    public static void addAppLifeListener(Context context, LifeListener l) {
        if (!isInited)
            init(context);
        lifeListeners.add(l);
    }

    // 始终要初始化，应用切换到后台时候通知各处
   public static void init(Context appContext) {
        isInited = true;
        if (lifecycleCallbacks != null) {// 已经注册过了
            return;
        }

        Application.ActivityLifecycleCallbacks as = new SimpleActivityLifecycleCallbacks() {

            @Override
            public void onActivityResumed(final Activity activity) {
                handler.removeCallbacks(gotoBackgroundRun);
                if (isAppInBackground) {
                    appGotoForeground(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Example: activity A pauses and B resumes 300 ms later, which removes this
                // pending run so nothing fires; if no resume comes within 1000 ms the app is
                // reported as in background.
                handler.postDelayed(gotoBackgroundRun, 1000);// 延时处理
            }
        };
        lifecycleCallbacks = as;

        // The application context is used so the registrations outlive any single activity.
        Context c = appContext.getApplicationContext();
        c.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {//当UI不再显示的时候
                    // The pending delayed run is dropped because the switch happens now;
                    // appGotoBackground's guard would ignore it anyway.
                    handler.removeCallbacks(gotoBackgroundRun);
                    appGotoBackground();
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void onLowMemory() {

            }
        });
        // If the context is not an Application, resumes are never seen, so only trim-memory can
        // move the app to background and it never returns to foreground.
        if (c instanceof Application)
            ((Application) c).registerActivityLifecycleCallbacks(as);
    }

    public static void appGotoBackground() {
        if (isAppInBackground)
            return;
        isAppInBackground = true;
        for (LifeListener ls : lifeListeners)
            ls.onAppPause();
    }

    public static void appGotoForeground(Activity activity) {
        if (!isAppInBackground)
            return;
        isAppInBackground = false;
        for (LifeListener ls : lifeListeners)
            ls.onAppResume(activity);
    }

    public static class SimpleActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
