package com.js.jscom.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * The current mobile access point: whether it is a WAP one (cmwap, uniwap, ctwap, ...), and the
 * proxy it sets.
 */
public class ApnManager {

    private Context context;

    public ApnManager(Context context) {
        this.context = context;
    }

    public boolean isWapNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only mobile connections are checked; Wi-Fi or no connection gives false.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) return false;
        String apn = info.getExtraInfo();
        // Locale.US keeps lowercasing independent of the device language.
        return apn != null && apn.toLowerCase(Locale.US).contains("wap");
    }

    public String getProxy() {
        return android.net.Proxy.getDefaultHost();
    }

    public int getProxyPort() {
        return android.net.Proxy.getDefaultPort();
    }
}
