/*
 * Collects device and app properties into one shared map that is reused across calls. The private
 * constructor records fixed facts once: screen resolution, Build fields, SDK level, app version,
 * and the telephony device id when phone-state permission is granted. getDeviceInfo then refreshes
 * the client time and logged-in user id on every call before returning that same instance.
 */
package com.js.jscom.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.js.jscom.App;
import com.js.jscom.account.AccountManager;

import java.util.HashMap;

public class DeviceInfo extends HashMap<String,Object> {
    /**
     * Lazily created shared instance, so every caller receives and mutates the same map.
     */
    private static DeviceInfo deviceInfo;
    public static DeviceInfo getDeviceInfo(){
        if (deviceInfo==null)
            deviceInfo = new DeviceInfo();
        // Overwritten on each call, unlike the constructor's values, which are captured only when
        // the instance is first built.
        deviceInfo.put("clientTime",System.currentTimeMillis());
        deviceInfo.put("user_id", AccountManager.getLogedUserId());
        return deviceInfo;
    }
    private DeviceInfo(){
        Context context = App.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels joined with "x", e.g. 1080 and 1920 give "1080x1920", taken
        // at first construction only.
        put("resolution",metrics.widthPixels+"x"+metrics.heightPixels);

        put("HARDWARE",Build.HARDWARE);
        put("BOARD",Build.BOARD);
        put("PRODUCT",Build.PRODUCT);
        put("HOST",Build.HOST);
        put("DEVICE",Build.DEVICE);
        put("MODEL",Build.MODEL);
        put("CPU_ABI",Build.CPU_ABI);
        put("CPU_ABI2",Build.CPU_ABI2);
        put("BRAND",Build.BRAND);
        put("OSVERSION",Build.VERSION.SDK_INT);

        // Any exception here is swallowed, so the remaining keys in this block may be absent; if
        // the package lookup throws, neither version key nor IMEI is put.
        try {
            put("appVersionCode",context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode);
            put("appVersionName",context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName);
            // Permission is checked once at construction; without it no IMEI key is ever added to
            // this instance.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                put("IMEI",telephonyManager.getDeviceId());
            }
        }catch (Exception ex){}
    }
}
