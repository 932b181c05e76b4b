/*
 * Builds the subclass screen, then requests the runtime permissions that are still missing for the
 * device's SDK level. All requests share one request code. When the result comes back, the missing
 * set is worked out again from the real grant state, not from grantResults. If any permission is
 * still missing, a dialog lets the user ask again or close the activity. checkFullScreen is
 * separate: it syncs the window's fullscreen flag with the setting.
 */
package com.js.jscom.base;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.js.jscom.R;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.utils.BasicDialogBuilder;

import java.util.ArrayList;

/**
 * Calls onGetAllPermissionWhenCreate() once, in onCreate, then asks for the runtime permissions
 * the app needs that are still missing.
 */
public class RequirePermissionActivity extends FragmentActivity {
    /**
     * Results carrying any other request code go only to super and are ignored here.
     */
    private static final int Request_Permissions = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onGetAllPermissionWhenCreate();
        requestMissingPermissions();
    }

    /**
     * Storage for the app folder on the external root (only grantable before Android 11), the
     * phone state DeviceUtil reads (only of use before Android 10) and notifications (Android 13+).
     */
    private String[] getMissingPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        // VERSION_CODES.R is the platform constant for Android 11, not the app's resource class.
        // For example, API 29 asks for the two storage permissions only, and API 33 asks for
        // notifications only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            // Only ungranted candidates are kept, so the array is empty once everything is
            // granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing.toArray(new String[0]);
    }

    private void requestMissingPermissions() {
        String[] missing = getMissingPermissions();
        // With nothing missing, no request is made, so this class never triggers its own result
        // callback.
        if (missing.length > 0)
            ActivityCompat.requestPermissions(this, missing, Request_Permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != Request_Permissions)
            return;
        // Rechecking the real state also covers an interrupted request, whose arrays can be empty.
        if (getMissingPermissions().length > 0) {
            new BasicDialogBuilder(this).setTitle(R.string.Commons_Prompt)
                    .setMessage("需要授予所需的权限后才能使用")
                    .setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new request leads back to onRequestPermissionsResult, so this
                            // dialog returns while anything stays missing.
                            requestMissingPermissions();
                        }
                    })
                    .setNegativeButton(R.string.Commons_Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
        }
    }

    /**
     * Called once, in onCreate, before the missing permissions are asked for; subclasses build
     * their screen here.
     */
    public void onGetAllPermissionWhenCreate() {
    }

    /**
     * Applies the full-screen setting to the window and returns it.
     */
    public boolean checkFullScreen() {
        boolean fullScreen = SettingActivity.isFullScreen();
        if (fullScreen) {
            // The flag is set or cleared each time, so a changed setting takes effect on the next
            // call.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return fullScreen;
    }
}
