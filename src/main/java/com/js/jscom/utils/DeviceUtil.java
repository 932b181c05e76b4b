/*
 * Produces a device identifier string and caches it in memory once it is non-empty. getDeviceID
 * delegates to getDeviceIDImpl, which uses the telephony device id when phone-state permission is
 * granted and the id is non-blank. Otherwise it falls back to getRandomDeviceIDOrAndroidID, which
 * returns the ANDROID_ID setting while no random-id file exists, or else an "R_"-prefixed random
 * number kept in the app files directory.
 */
package com.js.jscom.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.js.jscom.App;

import java.io.File;
import java.util.Random;

public class DeviceUtil {
    private static String loadedDeviceID;
    /**
     * Resolved when the class loads, so App.getContext() must already be usable then.
     */
    private static final File randomDeviceIDFile = new File(App.getContext().getFilesDir(),".r_device_id_value");
    private static String getRandomDeviceIDOrAndroidID(){
        // The settings lookup is tried only while no random-id file exists; if it throws, control
        // falls through to create the file, and later calls then read that file instead.
        if (!randomDeviceIDFile.exists()){
            try{
                return Settings.System.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            catch (Exception ex){}
        }

        if (!randomDeviceIDFile.exists()){
            try {
                // Writes a number in [0, Integer.MAX_VALUE) as text; write failures are ignored
                // and handled by the read fallback below.
                IOUtil.writeFile(""+(new Random().nextInt(Integer.MAX_VALUE)),randomDeviceIDFile);
            } catch (Exception ex){}
        }

        try {
            return "R_"+IOUtil.readFile(randomDeviceIDFile);
        } catch (Exception e) {
            // If the read fails, a fresh random value is returned, so the id may differ between
            // calls until getDeviceID caches one.
            return "R_"+(new Random().nextInt(Integer.MAX_VALUE));
        }
    }
    public static String getDeviceID(){
        // isEmpty treats null and "" alike, so an empty result is recomputed on the next call.
        if (TextUtils.isEmpty(loadedDeviceID) ){
            loadedDeviceID = getDeviceIDImpl();
        }
        return loadedDeviceID;
    }
    private static String getDeviceIDImpl(){
        try{
            if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                return getRandomDeviceIDOrAndroidID();
            }

            TelephonyManager telephonyManager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceID = telephonyManager.getDeviceId();

            // Trimming first makes a whitespace-only id count as empty and trigger the fallback.
            if (deviceID!=null)
                deviceID = deviceID.trim();
            if (TextUtils.isEmpty(deviceID))
                deviceID = getRandomDeviceIDOrAndroidID();

            return deviceID;
        }
        catch (Exception ex){
            ex.printStackTrace();
            return getRandomDeviceIDOrAndroidID();
        }
    }
}
