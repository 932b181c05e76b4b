/*
 * Application subclass whose onCreate keeps the instance in a static field and then runs startup
 * in a fixed order: crash reporting, dark mode, the notification channel, extracting the bundled
 * home page, and restoring the floating window, the two services and silent audio from saved
 * preferences. The static helpers use that stored instance as their Context, so they work only
 * after onCreate has run. Directory helpers build paths under a folder on external storage named
 * by the app_name string, and create missing folders on demand. The home page is unpacked from
 * assets once and its HTML is cached in memory after the first successful read.
 */
package com.js.jscom;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.js.jscom.service.GuardService;
import com.js.jscom.service.MainGuardService;
import com.js.jscom.utils.AppCrashHandler;
import com.js.jscom.utils.DeviceUtil;
import com.js.jscom.utils.FloatingWindowManager;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.utils.SilentMusicManager;
import com.js.jscom.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

public class App extends Application {
	//保存app主文件夹对象 
	private static File appDir;
	
	/**
	 * Set in onCreate; getAppDir, getResString and the other static helpers that dereference it
	 * throw NullPointerException if called earlier, while convertDpi checks for null and falls
	 * back.
	 */
	private static App myApp;
	
	/**
	 * Gates the Log.d calls in unzipAssetHomeFileToData.
	 */
	public static boolean LOG = false;
	
	private static boolean isInUpdate;
	
	private static final String appHomeUrl = "http://home.example/app_home.html";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the startup calls below, because unzipAssetHomeFileToData and the
		// directory helpers read myApp.
		myApp = this;
		// Picks the SimpleLog implementation for Apache Commons Logging through its system
		// property, before any code using that library looks up a logger.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		com.tencent.bugly.crashreport.CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		
		// 两个分支都强制使用深色模式
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			AppCompatDelegate.setDefaultNightMode(
					AppCompatDelegate.MODE_NIGHT_YES);
		} else {
			AppCompatDelegate.setDefaultNightMode(
					AppCompatDelegate.MODE_NIGHT_YES);
		}
		
		// 设置崩溃日志捕获
		try {
		    // Wrapped in its own try so that a failure while installing the crash handler does not
		    // stop the remaining startup steps.
		    AppCrashHandler.getInstance().init(this);
		} catch (Exception e) {
		    // ignore
		}
		
		// 创建通知渠道（Android 8.0+ 需要，否则通知不显示）
		createNotificationChannel();
		
		// 释放主页文件到Data目录
		unzipAssetHomeFileToData();
		
		// 恢复悬浮窗状态
		restoreFloatingWindow();

		// 恢复双进程保活服务
		restoreDualProcess();

		// 恢复静音音频保活
		restoreSilentMusic();
	}
	
	/**
	 * 创建通知渠道 - Android 8.0+ 必须
	 */
	private void createNotificationChannel() {
		// NotificationChannel exists only from API 26, so older devices skip this method entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// 检查渠道是否已存在
				NotificationChannel existing = manager.getNotificationChannel("jscom_script");
				// Creates the channel only when no channel with id jscom_script exists yet, so
				// later launches leave the existing channel as it is.
				if (existing == null) {
					NotificationChannel channel = new NotificationChannel(
							"jscom_script",
							"脚本通知",
							NotificationManager.IMPORTANCE_DEFAULT);
					channel.setDescription("脚本执行状态通知");
					manager.createNotificationChannel(channel);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 恢复悬浮窗状态
	 * 如果设置中开启了悬浮窗且有悬浮窗权限，则自动显示悬浮窗
	 */
	private void restoreFloatingWindow() {
		try {
			android.content.SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
			boolean enabled = setting.getBoolean("setting_FloatingWindow", false);
			// Needs the overlay permission as well as the saved setting, because the user can
			// withdraw the permission after turning the setting on.
			if (enabled && FloatingWindowManager.canDrawOverlays(this)) {
				FloatingWindowManager.showFloatingWindow(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void restoreDualProcess() {
		try {
			android.content.SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
			boolean enabled = setting.getBoolean("setting_DualProcess", false);
			if (enabled) {
				Intent mainIntent = new Intent(this, MainGuardService.class);
				Intent guardIntent = new Intent(this, GuardService.class);
				// From API 26 a background start must use startForegroundService, and each started
				// service then has to call startForeground within the platform's time limit.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(mainIntent);
					startForegroundService(guardIntent);
				} else {
					startService(mainIntent);
					startService(guardIntent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void restoreSilentMusic() {
		SilentMusicManager.checkAndStart(this);
	}
	
	public static void praiseApp(Activity act) {
	}
	
	public static String getResString(int id) {
		return myApp.getString(id);
	}
	
    /**
     * 获取app Download目录对象
     *
     * @return
     */
    public static File getDownloadDir() {
        // Resolves to appDir/<R.string.Download> and creates it with mkdirs when missing, so
        // callers receive an existing folder in the normal case.
        File f = new File(getAppDir().getPath() + File.separator + myApp.getString(R.string.Download));
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
	 * 获取脚本自动下载的保存目录
	 * @return
	 */
	public static File getScriptDownloadDir() {
		File f = new File(getAppDir().getPath() + File.separator + myApp.getString(R.string.Script_Download));
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}
	
	/**
     * 获取app根录
     *
     * @return
     */
    public static File getAppDir() {
        // Cached after the first call, so later calls skip the exists and mkdirs check and do not
        // recreate the folder if it is deleted while the process runs.
        if (appDir != null) {
            return appDir;
        }
        appDir = new File(Environment.getExternalStorageDirectory() + File.separator + myApp.getString(R.string.app_name));
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        return appDir;
    }
    
    public static File getShootScreenDir() {
		File f = new File(getAppDir().getPath(), myApp.getString(R.string.Commons_ShootScreen));
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}
    
    /**
     * 获取App data 数据目录
     * @return
     */
    public static File getAppDateDir() {
    	// Returns the parent of getFilesDir(), which is the app's private data folder that
    	// contains files/.
    	return new File(myApp.getFilesDir().getParent());
    }
    
    /**
	 * 在data目录下，新创建一个临时文件，文件名是当前时间戳, 不实际创建该文件
	 * @return
	 */
	public static File createTempFileInData(){
		// The name is the current time in milliseconds, so two calls within the same millisecond
		// return the same path.
		return new File(getDataTempDir(), System.currentTimeMillis() + "");
	}
	/**
	 * 获取data目录下temp文件夹对象
	 * @return
	 */
	public static File getDataTempDir() {
        File dir = new File(myApp.getFilesDir().getParent() + "/temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
	}
	/**
	 * SD目录下，新创建一个临时文件，文件名是当前时间戳, 不实际创建该文件
	 * @return
	 */
	public static File createTempFileInSD(){
		return new File(getSDTempDir(), System.currentTimeMillis() + "");
	}
	/**
	 * 获取SD卡目录下temp文件夹对象
	 * @return
	 */
	public static File getSDTempDir() {
		// The dot prefix makes the temp folder hidden in most file listings.
		File dir = new File(getAppDir().getPath(), ".temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
	}
    
    /**
     * 将Assets中的主页文件Zip解压到data目录
     */
    public static void unzipAssetHomeFileToData(){
    	// Extraction runs only while home.html is missing or empty, so an existing file is never
    	// replaced by a newer home.zip from assets.
    	if(isHomeFileInData()) return;
    	try {
    		if(LOG) Log.d("fax", "start UnZip");
			// Unpacks into the parent of the home file path, so home.zip must hold home.html at
			// its top level for the check above to pass on the next launch.
			ZipUtil.unzip(myApp.getAssets().open("home.zip"), new File(getHomeFileDataPath()).getParent());
			if(LOG) Log.d("fax", "finish UnZip");
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 判断主页文件是否存在
     * @return
     */
    private static final boolean isHomeFileInData(){
    	File homeFile = new File(getHomeFileDataPath());
    	// A zero-length file counts as missing, so an empty home.html leads to extraction on the
    	// next call.
    	return homeFile.exists() && homeFile.length() > 0;
    }
    
    public static String getHomeFileDataPath(){
    	return "data/data/" + myApp.getPackageName() + "/home/home.html";
    }
    
    /**
     * Holds the home page HTML; it stays null until a read succeeds.
     */
    private static String cachedHomeFileHtml;
    public static String getCachedHomeFileHTML(){
    	// When the read fails the field stays null, so this call returns null and the next call
    	// tries to read the file again.
    	if(cachedHomeFileHtml == null){
    		String filePath = App.getHomeFileDataPath();
    		try {
    			// 读取主页文件
    			FileInputStream fis = new FileInputStream(filePath);
    			cachedHomeFileHtml = MyUtils.readInputStream(fis);
    			fis.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return cachedHomeFileHtml;
    }
 
    
    /**
	 * 将dp值按当前屏幕密度转换为px值
	 * @param dpi 要转换的dp值
	 * @return 转换成功返回转换后的值,转换失败返回原值
	 */
	public static float convertDpi(int dpi) {
		//先判断App实例是否为空
		if(App.myApp != null) {
			//获取显示信息,按屏幕密度换算
			android.util.DisplayMetrics dm = App.myApp.getResources().getDisplayMetrics();
			// Multiplies by the screen density, for example 16 dp at density 2.0 gives 32.0 px.
			return dpi * dm.density;
		}
		// With no App instance the value comes back unchanged, so 16 gives 16.0.
		return dpi;
	} 	
    /**
	 * 获取屏幕尺寸和手机分辨率信息等
	 * @return 返回一个DisplayMetrics手机参数对象
	 */
	public static DisplayMetrics getDisplayMetrics() {
		return myApp.getResources().getDisplayMetrics();
	}
	
    public static String getVersionName() {
    	// Returns a fixed string instead of reading the package info.
    	return "1.0.8";
    }
    
    public static int getVersionCode() {
  	    return 99;
  	}
    
    public static String imei(){
		return DeviceUtil.getDeviceID();
	}
    
    /**
	 * 在UI线程弹出 短提示 - Toast;
	 * 使用MainActivity实例弹出
	 * @param msg 提示内容
	 */
	public static void toastOnUi(final String msg){
		// Relies on MainActivity.getInstance(); when that returns null, the overload below shows
		// nothing.
		toastOnUi(MainActivity.getInstance(), msg);
	}
    public static void toastOnUi(Activity act, int msgResId) {
    	// Resolves the text through act, so act must be non-null here, unlike in the String
    	// overload.
    	toastOnUi(act, act.getString(msgResId));
    }
	
	/**
	 * 在UI线程弹出 短提示 - Toast;
	 * activity为null的时候，直接返回，不进行弹出短提示
	 * @param msg 提示内容
	 */
	public static void toastOnUi(final Activity activity, final String msg){
		if (activity == null) {
			return;
		}
		// runOnUiThread lets worker threads call this; on the UI thread the Runnable runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static Context getContext() {
		// Returns null until onCreate has stored the instance.
		return myApp;
	}
    
    public static String RestUrl = "";
    public static String trpayAppKey = "";
    
    /**
	 * URL解码常量文本，失败时返回空串
	 */
	public static String decodeUrlConstant() {
		try {
			// URLDecoder turns each %XX sequence into a byte and reads the bytes as UTF-8.
			return URLDecoder.decode("%E8%81%94%E7%B3%BBQ100000000","UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
