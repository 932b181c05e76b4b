/*
 * Exercises the settings screen, per-window UA and proxy, the update check, crash logging, expired
 * script packages, background window saving, signed request headers, file writing and loading a
 * script file. Most tests call start() for a MainActivity. Where a screen is opened by intent,
 * they capture that intent and build the activity themselves through Robolectric. Effects are
 * checked through views, toasts, files on disk, and the request log kept by the inherited site
 * server. An empty site.seen shows that a request never reached that server.
 */
package com.js.jscom;

import static com.js.jscom.ScreenTestUtil.dialogList;
import static com.js.jscom.MainScreenSupport.menu;
import static com.js.jscom.MainScreenSupport.open;
import static com.js.jscom.MainScreenSupport.pick;
import static com.js.jscom.MainScreenSupport.start;
import static com.js.jscom.MainScreenSupport.waitFor;
import static com.js.jscom.script.ZDScript.getResString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.utils.AppCrashHandler;
import com.js.jscom.utils.IOUtil;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.views.MySpinnerButton;
import com.lanvevel.task.HttpSignedAsyncTask;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings and background services; and a script file picked for the script panel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndServicesJobsTest extends MainScreenSupport.FreshProcessAndSite {

    /**
     * The application supplies the system services, the files directory and the crash directory
     * used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Menu "设置" → SettingActivity. */
    private static SettingActivity settings(MainActivity main) {
        menu(main, R.string.Menu_Setting);
        // Robolectric records the started intent but does not launch it, so the settings activity
        // is built from that intent and run through setup.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** Taps the preference whose key is this string in the system page's list. */
    private static void clickPreference(SettingActivity settings, int key) {
        ListView list = settings.getListView();
        Object preference = settings.findPreference(settings.getString(key));
        // Rows are matched by identity with the preference object, and the row index is passed as
        // both position and id.
        int position = 0;
        while (list.getItemAtPosition(position) != preference)
            position++;
        list.performItemClick(null, position, position);
    }

    /** The settings screen opens on its system page (R.xml.setting) and switches to the window page. */
    @Test
    public void settingsOpenOnTheSystemPageAndSwitchToTheWindowPage() throws Exception {
        SettingActivity settings = settings(start());
        assertFalse(settings.isFinishing());
        ViewPager pager = settings.findViewById(R.id.viewpager);
        // Index 0 is the system page.
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(settings.findPreference(settings.getString(R.string.Setting_CrashLog)));
        // More than 20 rows shows the system preference list is loaded, not just present.
        assertTrue(settings.getListView().getCount() > 20);
        settings.findViewById(R.id.settinglayout_window).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    /** A custom UA and proxy applied on the window page reach that window's requests. */
    @Test
    public void aWindowsUaAndProxyReachItsRequests() throws Exception {
        MainScreenSupport.Site proxy = new MainScreenSupport.Site();
        MainActivity main = start();
        main.findViewById(R.id.bottombar_mutiwindows).performClick();
        // The window list is shown only after the main looper runs its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        ListView windows = main.findViewById(R.id.windows_listview);
        // A long press on the first window (position 0) starts settings for that window, which
        // opens on page 1.
        windows.getOnItemLongClickListener().onItemLongClick(windows, null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("window_index", -1));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) settings.findViewById(R.id.viewpager)).getCurrentItem());

        MySpinnerButton ua = settings.findViewById(R.id.window_setting_ua_spinner);
        // The last UA item is the custom entry that enables the text field.
        pick(ua, ua.getItems().length - 1);  // custom UA
        ((EditText) settings.findViewById(R.id.window_setting_ua_edittext)).setText("JobsUA/43");
        // Item 2 is the custom proxy choice.
        pick(settings.findViewById(R.id.setting_window_proxy_spinner), 2);  // custom proxy
        ((EditText) settings.findViewById(R.id.setting_window_proxy_ip_edittext)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.setting_window_proxy_port_edittext)).setText("" + proxy.server.getAddress().getPort());
        settings.findViewById(R.id.setting_window_apply_btn).performClick();

        String url = site.url("/j43");
        // The proxy server is stopped in finally, so it does not outlive a failed load.
        try {
            open(main, url);
        } finally {
            proxy.server.stop(0);
        }
        // Exactly one request went through the proxy, logged as the custom UA followed by the full
        // URL, and none went straight to the site.
        assertEquals(List.of("JobsUA/43 " + url), proxy.seen);
        assertTrue(site.seen.isEmpty());
    }

    /** "检查更新" in settings says that no update server is set. */
    @Test
    public void checkForUpdateSaysThereIsNoUpdateServer() throws Exception {
        SettingActivity settings = settings(start());
        clickPreference(settings, R.string.Setting_CheckUpdate);
        // With no update server set, the result comes back as a toast.
        assertEquals(settings.getString(R.string.Commons_NotUpdateVersion), ShadowToast.getTextOfLatestToast());
    }

    /**
     * An uncaught exception is written to a crash file, which the settings' crash-log viewer
     * lists. The handler hands the exception on to the handler it found at init, so one that only
     * records it is put there (none would mean System.exit, ending the test JVM).
     */
    @Test
    public void aCrashIsWrittenToAFileThatTheCrashLogViewerLists() throws Exception {
        MainActivity main = start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Throwable> handedOn = new ArrayList<>();
        // The previous default handler is saved and restored in finally, so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        IllegalStateException crash = new IllegalStateException("崩溃45");
        try {
            // init runs only after the recording handler is installed, so that handler is the one
            // it captures.
            AppCrashHandler.getInstance().init(app);
            AppCrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The same exception object is handed on exactly once.
        assertEquals(List.of(crash), handedOn);
        // Only files with the crash prefix count; exactly one is expected for the one exception.
        File[] files = AppCrashHandler.getCrashDir(app).listFiles((dir, name) -> name.startsWith(AppCrashHandler.CrashFileNameStart));
        assertEquals(1, files.length);
        assertTrue(MyUtils.readInputStream(new FileInputStream(files[0])).contains("崩溃45"));

        clickPreference(settings(main), R.string.Setting_CrashLog);
        // The crash-log dialog's first row is the crash file's name.
        assertEquals(files[0].getName(), dialogList().getItemAtPosition(0).toString());
    }

    /** One script line: open the URL. */
    private static String enterSite(String url) throws Exception {
        // Builds the script's JSON using resource strings as keys: script_type set to the
        // enter-site type and the enter-site key set to the URL. It then returns the factory's
        // script as text.
        return ZDScriptFactory.createScript(new JSONObject().put(getResString(R.string.script_type), getResString(R.string.type_enter_site))
                .put(getResString(R.string.enter_site), url).toString()).toString();
    }

    /** A package whose time limit is past (by the cached network time) is refused when run. */
    @Test
    public void anExpiredPackageIsRefusedWhenRun() throws Exception {
        File pk = new File(app.getFilesDir(), "expired.zdpk");
        // A package is a zip holding the script list (list.zds) and a .info JSON.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pk))) {
            zip.putNextEntry(new ZipEntry("list.zds"));
            zip.write(enterSite(site.url("/j47")).getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(".info"));
            // A limitdate of 1 is relied on to be past any cached time.
            zip.write("{\"limitdate\":1}".getBytes("UTF-8"));
        }
        MainActivity main = start();
        // The file is opened as if delivered by an intent carrying a file URI.
        main.getScriptListFragment().openFile(new Intent().setData(Uri.fromFile(pk)));
        // Loading is asynchronous; the package info appears once it is read.
        waitFor(() -> main.getShowingWindow().getScriptManager().getPkInfo() != null);
        ZDScriptManager scripts = main.getShowingWindow().getScriptManager();
        main.findViewById(R.id.Script_Run).performClick();
        // Running sets the first script's state to the limit message and pauses the manager, and
        // the site never gets /j47.
        waitFor(() -> "Script time limit reached".equals(scripts.get(0).state));
        assertTrue(scripts.isPause());
        assertTrue(site.seen.isEmpty());
    }

    /** When the UI is hidden (TRIM_MEMORY_UI_HIDDEN) every window is saved to the window cache. */
    @Test
    public void windowsAreSavedWhenTheAppGoesToTheBackground() throws Exception {
        MainActivity main = start();
        main.getShowingWindow().setWindowName("后台48");
        File cache = new File(App.getAppDateDir(), "windows_cache_dir");
        // UI_HIDDEN is sent to the application itself, not to the activity.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The cache file name is "window_" plus the window object's hash code.
        File saved = new File(cache, "window_" + main.getShowingWindow().hashCode());
        waitFor(saved::exists);
        // The file can exist before its contents are written, so a failed read counts as not yet
        // saved.
        waitFor(() -> {
            try {
                return MyUtils.readInputStream(new FileInputStream(saved)).contains("后台48");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Signed requests carry the device id, the IMEI when READ_PHONE_STATE is granted. */
    @Test
    public void signedRequestsCarryTheDeviceId() throws Exception {
        start();
        // The device id is set after start; the test relies on it being read when the header is
        // built.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000049");
        HttpGet request = new HttpGet(site.url("/j49"));
        HttpSignedAsyncTask.setRequestHeader(request);
        assertEquals("860000000000049", request.getFirstHeader("ZDLLQ-DEVICE-IMEI").getValue());
        assertEquals("860000000000049", App.imei());
    }

    /** IOUtil.writeFile, which stores the random device id, also writes to a bare file name. */
    @Test
    public void writeFileWritesToABareFileName() {
        // A relative name with no parent directory resolves against the working directory; it is
        // deleted in finally.
        File bare = new File("bare.txt");
        try {
            IOUtil.writeFile("123", bare);
            assertEquals("123", IOUtil.readFile(bare));
        } finally {
            bare.delete();
        }
    }

    /** The script panel's "load" picks a .zds in FileBrowser, and the panel then lists its scripts. */
    @Test
    public void aScriptFilePickedInTheFileBrowserIsLoadedIntoTheScriptPanel() throws Exception {
        MainActivity main = start();
        File dir = main.getShowingWindow().getScriptManager().getScriptFileDir();
        // The script directory is created, since it may not exist yet in a fresh process.
        dir.mkdirs();
        File list = new File(dir, "picked.zds");
        try (FileOutputStream out = new FileOutputStream(list)) {
            // Two enter-site lines, each ending in CRLF, so two scripts are expected.
            out.write((enterSite(site.url("/one")) + "\r\n" + enterSite(site.url("/two")) + "\r\n").getBytes("UTF-8"));
        }
        // The panel must be shown before its Load button starts FileBrowser for a result.
        main.findViewById(R.id.Script_ShowBtn).performClick();
        main.findViewById(R.id.Script_Load).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, pick.intent).setup().get();
        ListView files = browser.findViewById(android.R.id.list);
        int position = 0;
        // Rows are File objects, matched by name.
        while (!((File) files.getItemAtPosition(position)).getName().equals("picked.zds"))
            position++;
        files.performItemClick(null, position, position);
        // Robolectric does not deliver the result, so the browser's result code and intent are
        // passed back to the main activity.
        shadowOf(main).receiveResult(pick.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        waitFor(() -> main.getShowingWindow().getScriptManager().size() == 2);
        ListView shown = main.findViewById(R.id.Script_ListView);
        // The visible count leaves out header and footer rows, so 2 means exactly the two loaded
        // scripts.
        waitFor(() -> shown.getCount() - shown.getHeaderViewsCount() - shown.getFooterViewsCount() == 2);
        assertTrue(main.isScriptListFragmentShowed());
    }
}
