/*
 * Reads the default display's refresh rates and asks the system to run an activity's window at its
 * fastest mode. The query methods fetch the display through DisplayManager and fall back to 60 Hz
 * below API 23 or when no display is returned. getMaxRefreshRate is built on the rate list, and
 * supportsHighRefreshRate and getRefreshRateInfo are built on that. The two setters take the
 * activity's own display, pick the fastest mode above 60 Hz and store its id as the window's
 * preferred mode. setMaxRefreshRate handles API 31 and up itself and hands API 30 to
 * setHighRefreshRate.
 */
package com.js.jscom.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * 高刷新率管理工具类
 * 提供设置和查询设备刷新率的功能
 */
public class HighRefreshRateManager {

    private static final String TAG = "HighRefreshRate";
    
    /**
     * 获取设备支持的所有刷新率
     * @param context 上下文
     * @return float数组，包含所有支持的刷新率
     */
    public static float[] getSupportedRefreshRates(Context context) {
        // Display modes are only read from API 23 on; below that, or when no default display comes
        // back, the single-entry {60} array is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                Display.Mode[] modes = display.getSupportedModes();
                // There is one entry per mode, in the order the display reports them, so a rate
                // shared by several modes appears more than once.
                float[] rates = new float[modes.length];
                for (int i = 0; i < modes.length; i++) {
                    rates[i] = modes[i].getRefreshRate();
                }
                return rates;
            }
        }
        // 默认返回60Hz
        return new float[]{60f};
    }
    
    /**
     * 获取设备当前刷新率
     * @param context 上下文
     * @return 当前刷新率，如果无法获取则返回60f
     */
    public static float getCurrentRefreshRate(Context context) {
        // This uses the same API 23 and null-display fallback as getSupportedRefreshRates and
        // returns 60 in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                return display.getRefreshRate();
            }
        }
        return 60f;
    }
    
    /**
     * 获取设备支持的最高刷新率
     * @param context 上下文
     * @return 最高刷新率
     */
    public static float getMaxRefreshRate(Context context) {
        float[] supportedRates = getSupportedRefreshRates(context);
        // Starting at 60 means the result is never below 60: rates {50, 90, 120} give 120, while
        // {50} or the fallback {60} give 60.
        float maxRate = 60f;
        for (float rate : supportedRates) {
            if (rate > maxRate) {
                maxRate = rate;
            }
        }
        return maxRate;
    }
    
    /**
     * 设置Activity使用最高刷新率
     * @param activity 目标Activity
     */
    public static void setHighRefreshRate(Activity activity) {
        // Activity.getDisplay exists only from API 30, so on older versions the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        
        // 获取最高刷新率的模式
        Display display = activity.getDisplay();
        if (display == null) {
            return;
        }
        
        Display.Mode[] modes = display.getSupportedModes();
        Display.Mode bestMode = null;
        // Only modes strictly faster than 60 Hz qualify, and the strict comparison keeps the first
        // of equally fast modes. With modes 60, 90, 120, 120 the first 120 Hz mode is picked,
        // while a 60 Hz-only display leaves bestMode null and the window unchanged.
        float maxRate = 60f;
        
        for (Display.Mode mode : modes) {
            if (mode.getRefreshRate() > maxRate) {
                maxRate = mode.getRefreshRate();
                bestMode = mode;
            }
        }
        
        if (bestMode != null) {
            layoutParams.preferredDisplayModeId = bestMode.getModeId();
            // Changing the object returned by getAttributes is not applied until it is passed back
            // through setAttributes.
            window.setAttributes(layoutParams);
            Log.d(TAG, "Set refresh rate to: " + bestMode.getRefreshRate() + "Hz");
        }
    }
    
    /**
     * 设置Activity使用最高刷新率（Android 12及以上）
     * @param activity 目标Activity
     */
    public static void setMaxRefreshRate(Activity activity) {
        // This repeats the selection of setHighRefreshRate inline for API 31 and up. API 30
        // delegates, and below API 30 nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            
            // 获取最高刷新率
            Display display = activity.getDisplay();
            if (display == null) {
                return;
            }
            
            Display.Mode[] modes = display.getSupportedModes();
            Display.Mode bestMode = null;
            float maxRate = 60f;
            
            for (Display.Mode mode : modes) {
                if (mode.getRefreshRate() > maxRate) {
                    maxRate = mode.getRefreshRate();
                    bestMode = mode;
                }
            }
            
            if (bestMode != null) {
                layoutParams.preferredDisplayModeId = bestMode.getModeId();
                window.setAttributes(layoutParams);
                Log.d(TAG, "Set refresh rate to: " + bestMode.getRefreshRate() + "Hz");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11使用旧方法
            setHighRefreshRate(activity);
        }
    }
    
    /**
     * 检查设备是否支持高刷新率（大于60Hz）
     * @param context 上下文
     * @return 是否支持高刷新率
     */
    public static boolean supportsHighRefreshRate(Context context) {
        float maxRate = getMaxRefreshRate(context);
        // The comparison is strict, so a display whose best mode is exactly 60 Hz reports false.
        return maxRate > 60f;
    }
    
    /**
     * 获取刷新率信息，用于调试
     * @param context 上下文
     * @return 包含刷新率信息的字符串
     */
    public static String getRefreshRateInfo(Context context) {
        float current = getCurrentRefreshRate(context);
        float max = getMaxRefreshRate(context);
        float[] supported = getSupportedRefreshRates(context);
        
        // Builds three lines, e.g. "当前: 60.0Hz", "最高: 120.0Hz" and "支持: 60.0Hz, 120.0Hz", with the
        // rates printed in Java float form.
        StringBuilder info = new StringBuilder();
        info.append("当前: ").append(current).append("Hz\n");
        info.append("最高: ").append(max).append("Hz\n");
        info.append("支持: ");
        for (int i = 0; i < supported.length; i++) {
            // The separator goes before every entry but the first, so the list has no trailing
            // comma.
            if (i > 0) info.append(", ");
            info.append(supported[i]).append("Hz");
        }
        
        return info.toString();
    }
}
