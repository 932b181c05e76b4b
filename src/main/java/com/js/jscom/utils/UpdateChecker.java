package com.js.jscom.utils;

import android.app.Activity;
import android.widget.Toast;

import com.js.jscom.R;

/**
 * App.RestUrl, the update server's address, is empty: there is no server to ask for a newer
 * version.
 */
public class UpdateChecker {

    /**
     * The user asked: tell them there is no update to check for.
     */
    public static void check(Activity activity) {
        // This always shows the same message; nothing is requested.
        Toast.makeText(activity, R.string.Commons_NotUpdateVersion, Toast.LENGTH_SHORT).show();
    }

    /**
     * The check at start-up says nothing, and there is nothing to ask.
     */
    public static void checkSilent(Activity activity) {
    }
}
