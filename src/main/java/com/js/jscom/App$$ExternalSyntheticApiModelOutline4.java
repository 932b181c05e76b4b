/*
 * Wraps the NotificationChannel constructor in a static method m, passing id, name and importance
 * through unchanged.
 */
package com.js.jscom;

import android.app.NotificationChannel;

public final /* synthetic */ class App$$ExternalSyntheticApiModelOutline4 {
    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
