package com.js.jscom.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.js.jscom.RunScriptService;

/**
 * One half of the "dual process" keep-alive pair (setting_DualProcess): a sticky foreground
 * service in the app's main process. Its partner GuardService runs in a process of its own.
 */
public class MainGuardService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so the service enters the foreground at once.
        try {
            // After startForegroundService, startForeground must follow promptly or the system
            // stops the app; the id comes from getNotificationId so each subclass differs.
            startForeground(getNotificationId(), RunScriptService.createNotification(this));
        } catch (Exception e) {
            // Android 12+ refuses it when a sticky restart happens in the background.
            Log.e("fax", "guard service foreground", e);
        }
    }

    protected int getNotificationId() {
        // GuardService overrides this so each service owns its own notification.
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after it kills the process.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }
}
