package com.js.jscom;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Started and bound by MainActivity for as long as it lives. While some window runs a script the
 * service is in the foreground, so the process keeps running them in the background.
 */
public class RunScriptService extends Service {
    /**
     * startForeground rejects id 0.
     */
    private static final int NOTIFICATION_ID = Integer.MAX_VALUE;

    /**
     * Checks run on the main thread, where MainActivity's windows live.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isForeground = false;

    private final Runnable checkRunningScript = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = MainActivity.getInstance();
            boolean running = activity != null && activity.isSomeWindowsRunningScript();
            // Acts only when the running state changes, not on every tick.
            if (running != isForeground) {
                try {
                    if (running) {
                        startForeground(NOTIFICATION_ID, createNotification(RunScriptService.this));
                    } else {
                        ServiceCompat.stopForeground(RunScriptService.this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                    }
                    // Set only after the call succeeds, so a failed switch is tried again on the
                    // next check.
                    isForeground = running;
                } catch (Exception e) {
                    // Android 12+ refuses to enter the foreground from the background; the
                    // next check tries again.
                    Log.e("fax", "RunScriptService foreground", e);
                }
            }
            // Repeats every 5 seconds, even after a failure, until onDestroy removes it.
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * The ongoing notification of the app's foreground services, on the channel App creates.
     */
    public static Notification createNotification(Context c) {
        Intent intent = new Intent(c, MainActivity.class);
        // The channel id must match the one App creates. From Android 12 a PendingIntent needs a
        // mutability flag, hence FLAG_IMMUTABLE.
        return new NotificationCompat.Builder(c, "jscom_script")
                .setSmallIcon(R.drawable.ic_launcher_smail)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(c.getString(R.string.app_now_running))
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The first check runs at once, not after 5 seconds.
        handler.post(checkRunningScript);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed there is no window left to run scripts in.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder has no methods. Binding only keeps the service alive while MainActivity is
        // bound.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunningScript);
        super.onDestroy();
    }
}
