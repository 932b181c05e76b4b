/*
 * Shows the app's settings as two swipeable pages: the global preference list built from XML, and
 * a page of options for one browser window. The window is chosen by an intent extra, or defaults
 * to the showing window. Some preferences are cached in static fields when the class loads and
 * refreshed by onSharedPreferenceChanged, which is registered in onCreate and removed in
 * onDestroy. Other static getters read SharedPreferences on every call. Window edits reach
 * BrowserWindowSetting only when the apply button is pressed, which also saves them. The screen
 * depends on MainActivity.getInstance() being non-null and closes at once otherwise.
 */
package com.js.jscom.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.service.GuardService;
import com.js.jscom.service.MainGuardService;
import com.js.jscom.utils.AppCrashHandler;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.FloatingWindowManager;
import com.js.jscom.utils.HighRefreshRateManager;
import com.js.jscom.utils.SilentMusicManager;
import com.js.jscom.utils.UpdateChecker;
import com.js.jscom.views.MySpinnerButton;
import com.js.jscom.views.MyViewPagerAdapter;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.BrowserWindowSetting;
import com.js.jscom.window.ZDWebView;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Page cache limit read from the "setting_MaxPageCache" string preference. It keeps 7 when the
     * stored text is not a number, because the field initializer runs before the static block
     * below.
     */
    public static int MaxPageCache = 7;
    /**
     * Cached copy of "setting_gesture". It changes only in the static block and in
     * onSharedPreferenceChanged.
     */
    private static boolean canGesture = true;
    /**
     * Intent extra key holding a zero-based window index. Any value other than -1 also makes
     * onCreate open on the window page.
     */
    public final static String Extra_WindowIndex = "window_index";
    Handler hanlder = new Handler();
    /**
     * Holds two pages: index 0 is the preference list and index 1 is the window settings page.
     */
    ViewPager viewPager;
    View list, settingWindowPage;

    /**
     * 当网页结果返回异常时，是否暂停后续脚本执行
     */
    private static boolean isPauseWhenLoadurlError = true;
    /**
     * 遇到异常情况下地址时，是否跳过所有步骤，直接运行下一个脚本
     */
    private static boolean isPassImmediatelyWhenError = false;
    /**
     * 当网页被重定向后，是否重新执行脚本
     */
    private static boolean isRunAfterRedirect = true, isShowSubScriptTotal = true;
    /**
     * 断线或者返回400、500等异常情况时，限制网页重试次数
     */
    private static int LoadRetryCount = 3;
    /**
     * Set to false in the static block and again whenever "setting_ShowIncompletePage" changes, so
     * the stored preference value is never read into it.
     */
    private static boolean isShowIncompletePage;
    private static boolean isUseViewCache = true;

    static {

        // Runs once, when the class is first loaded. That can happen through a static getter
        // before any SettingActivity exists, so App.getContext() must already be usable at that
        // point.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        canGesture = spf.getBoolean("setting_gesture", true);
        try {
            // List-style values are stored as strings, so they are parsed here. A parse failure is
            // swallowed and the initializer value stays, e.g. "abc" leaves MaxPageCache at 7.
            MaxPageCache = Integer.valueOf(spf.getString("setting_MaxPageCache", "7"));
        } catch (Exception e) {
        }


        isPassImmediatelyWhenError = spf.getBoolean("setting_PassImmediatelyWhenError", false);
        isPauseWhenLoadurlError = spf.getBoolean("setting_PauseWhenLoadurlError", true);
        isRunAfterRedirect = spf.getBoolean("setting_RunAfterRedirect", true);
        isShowSubScriptTotal = spf.getBoolean("setting_ShowSubScriptTotal", true);
        try {
            // Same parse-or-keep rule as above: a non-numeric value leaves LoadRetryCount at its
            // initial 3.
            LoadRetryCount = Integer.valueOf(spf.getString("setting_LoadRetryCount", "3"));
        } catch (Exception e) {
        }
        isShowIncompletePage = false;
        isUseViewCache = spf.getBoolean("setting_UseViewCache", true);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and the activity finishes rather than showing a
        // half-built screen.
        try {
            super.onCreate(savedInstanceState);
            // Several methods here dereference MainActivity.getInstance() without a null check, so
            // the screen closes before any of them can run.
            if (MainActivity.getInstance() == null) {
                finish();
                return;
            }
            // Must come before initViews, which looks up android.R.id.list and R.id.viewpager in
            // this layout.
            setContentView(R.layout.settinglayout);

            initViews();

            // The extra's value only decides which page is shown first. getSettingWindow reads the
            // same extra again to pick the window.
            if (getIntent().getIntExtra(Extra_WindowIndex, -1) != -1) {
                viewPager.setCurrentItem(1, true);
            }
            // Preferences are added after the list view has been moved into the pager. Every
            // findPreference call below depends on keys defined in R.xml.setting.
            addPreferencesFromResource(R.xml.setting);


            findPreference(getString(R.string.Setting_AboutZDBroser)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Linkified text opens another app when tapped, and that throws if no app can
                    // handle the link. The override catches the exception, shows a toast and
                    // reports the touch as not handled.
                    TextView tv = new TextView(SettingActivity.this) {
                        // 点击链接时找不到可打开的应用会抛异常，此处捕获并提示
                        @Override
                        public boolean onTouchEvent(MotionEvent event) {
                            try {
                                return super.onTouchEvent(event);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(SettingActivity.this, R.string.Commons_NotFindMailApp, Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    };
                    StringBuilder sb = new StringBuilder();
                    // Builds a header such as "<app name>_v<versionName>(<versionCode>)" followed
                    // by a blank line before the website and e-mail lines.
                    sb.append(getString(R.string.app_name)).append("_v").append(App.getVersionName()).append("(" + App.getVersionCode() + ")").append("\n");
                    sb.append("\n").append(getString(R.string.app_website)).append("\n");
                    sb.append("\n").append("E-mail:").append("support@mail.example").append("\n");
                    // Linkify.ALL turns the web address and the e-mail in the text into tappable
                    // links.
                    tv.setAutoLinkMask(Linkify.ALL);
                    tv.setTextSize(16);
                    tv.setTextColor(getResources().getColor(R.color.dialog_message_color));
                    tv.setLinkTextColor(ContextCompat.getColor(SettingActivity.this, R.color.text_white));
                    tv.setText(sb);
                    new BasicDialogBuilder(SettingActivity.this).setTitle(R.string.app_name).setView(tv).setPositiveButton(null).create().show();
                    return true;
                }
            });
            
            findPreference(getString(R.string.Setting_DisableBatteryOptimization)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Battery optimization exemption exists only from API 23, so older systems get
                    // just a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Android 6.0 (API 23) 及以上版本
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // If the package is already exempt, no system dialog is opened.
                        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                            Toast.makeText(SettingActivity.this, "已处于电池优化白名单中", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // The request action needs a "package:<name>" URI. startActivity is
                        // wrapped because some systems have no activity that handles this intent.
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(SettingActivity.this, "无法打开电池优化设置", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SettingActivity.this, "当前系统版本不支持电池优化设置", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
            
            findPreference(getString(R.string.Setting_CheckUpdate)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UpdateChecker.check(SettingActivity.this);
                    return true;
                }
            });
            findPreference(getString(R.string.Setting_CrashLog)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // 显示崩溃日志
                    AppCrashHandler.showCrashLogs(SettingActivity.this);
                    return true;
                }
            });

            // Keeps the static caches and live UI in step while this screen is open. It is paired
            // with the unregister call in onDestroy. The early return above skips this call.
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

            // Sets the form-submit item's enabled state from the current cookie setting.
            // onSharedPreferenceChanged calls it again when that setting changes.
            refreshEnableSystemFormSubmitItem();

            checkFullScreen();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }


    /**
     * This getter and those below read SharedPreferences on every call, so they always see the
     * latest stored value without any cache. The defaults differ per key, e.g. true here and false
     * for night mode.
     */
    public static boolean isDisableSystemSleep() {

        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_DisableSystemSleep", true);
    }

    public static boolean isFilterStringStrict() {

        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_FilterStringStrict", true);
    }

    public static boolean isSafePackMode() {

        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_SafePackMode", true);
    }

    public static boolean canLeaveMode() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_LeaveMode", true);
    }


    public static boolean isNightMode() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_NightMode", false);
    }

    /**
     * Returns an opaque ARGB colour: dark grey 0xFF333333 in night mode, white otherwise.
     */
    public static int getThemeBgColor() {
        if (isNightMode()) return 0xFF333333;
        return 0xFFFFFFFF;
    }


    public static boolean isFullScreen() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_fullscreen", false);
    }

    public static boolean isForbidPageRedirect() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_ForbidPageRedirect", false);
    }

    public static boolean isPreventSyncCookie() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_PreventSyncCookie", false);
    }

    public static boolean isEnableSystemFormSubmit() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getBoolean("setting_EnableSystemFormSubmit", false);
    }

    /**
     * Stored as a string. A missing key gives "5", and a non-numeric value falls through to the
     * same 5.
     */
    public static int getMutiLoadCount() {
        try {
            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            return Integer.valueOf(spf.getString("setting_MutiLoadCount", "5"));
        } catch (Exception e) {

        }
        return 5;
    }

    /**
     * Resolves the window this page edits. With extra 2, window 2 of getAllWindows() is returned.
     * With no extra, the showing window's index is used as the default.
     */
    private BrowserWindow getSettingWindow() {
        try {
            // The window index comes from the intent extra, or the showing window's index if there
            // is none. A bad index throws, and the code falls back to the showing window.
            return MainActivity.getInstance().getAllWindows().get(getIntent().getIntExtra(Extra_WindowIndex, MainActivity.getInstance().getShowingWindowIndex()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception. MainActivity.getInstance() is still assumed to be
        // non-null here.
        return MainActivity.getInstance().getShowingWindow();
    }


    /**
     * Builds the two pager pages. The order they are added in fixes the page indices used by
     * onPageSelected, onclick and onCreate.
     */
    private void initViews() {

        ArrayList<View> views = new ArrayList<View>();

        list = findViewById(android.R.id.list);
        // A view can have only one parent, so the preference list must be detached from the layout
        // before the pager adapter can host it.
        if (list.getParent() != null) {
            ((ViewGroup) list.getParent()).removeView(list);
        }


        settingWindowPage = View.inflate(this, R.layout.setting_window_page, null);
        // Must run after the inflate above, because it looks up every control inside
        // settingWindowPage.
        initWindowSettingView();


        views.add(list);
        views.add(settingWindowPage);

        MyViewPagerAdapter adapter = new MyViewPagerAdapter(views);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // Keeps the two radio buttons in step when the user swipes between pages. Tapping a radio
        // button goes the other way, through onclick.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        ((RadioButton) findViewById(R.id.settinglayout_system)).setChecked(true);
                        break;
                    case 1:
                        ((RadioButton) findViewById(R.id.settinglayout_window)).setChecked(true);
                        break;

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Only hides the info text view. The apply handlers call it again after each save.
     */
    public void refreshWindowSettingInfoTv() {

        TextView infoTv = (TextView) settingWindowPage.findViewById(R.id.setting_window_info);
        infoTv.setVisibility(View.GONE);
    }

    private void initWindowSettingView() {
        // The window and its setting object are captured once here. Later apply presses write to
        // these same objects, even if the showing window changes in the meantime.
        final BrowserWindow window = getSettingWindow();
        final BrowserWindowSetting setting = window.getSetting();

        refreshWindowSettingInfoTv();
        final CheckBox checkBox = (CheckBox) settingWindowPage.findViewById(R.id.setting_window_savehistory_cb);
        // Only ever checks the box, so an unsaved-history window keeps the checkbox state from the
        // layout.
        if (setting.isSaveHistory()) {
            checkBox.setChecked(true);
        }
        final EditText nameEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_name_et);
        nameEt.setText(window.getWindowName());


        // uaValues runs parallel to the spinner entries. The entry labelled "ANDROID" gets the
        // WebView's default UA, so the match loop below can recognise a window that uses it.
        String[] uaValues = getResources().getStringArray(R.array.Setting_UA_Values);
        int ANDROID_INDEX = Arrays.asList(getResources().getStringArray(R.array.Setting_UA_Entries)).indexOf("ANDROID");
        if (ANDROID_INDEX >= 0) {
            uaValues[ANDROID_INDEX] = ZDWebView.Default_WebView_UA;
        }

        final MySpinnerButton proxySpinner = (MySpinnerButton) settingWindowPage.findViewById(R.id.setting_window_proxy_spinner);
        // Proxy spinner positions: 0 means no proxy, 1 means WAP proxy, 2 means a custom proxy.
        // Only position 2 shows the IP, port, user and password fields.
        proxySpinner.setOnItemClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 2) {
                    settingWindowPage.findViewById(R.id.setting_window_proxy_custom_layout).setVisibility(View.VISIBLE);
                } else {
                    settingWindowPage.findViewById(R.id.setting_window_proxy_custom_layout).setVisibility(View.GONE);
                }
            }
        });
        final EditText proxyIpEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_proxy_ip_edittext);
        final EditText proxyPortEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_proxy_port_edittext);
        final EditText proxyUserEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_proxy_username_edittext);
        final EditText proxyPasswordEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_proxy_password_edittext);

        // A WAP proxy takes priority over any stored custom IP. A custom proxy counts only when a
        // non-empty IP is stored.
        if (setting.isUseWapProxy()) {
            proxySpinner.setSelection(1, true);
        } else if (setting.getProxyIp() != null && setting.getProxyIp().length() > 0) {
            proxySpinner.setSelection(2, true);
            proxyIpEt.setText(setting.getProxyIp());
            int port = setting.getProxyPort();
            // A negative port, meaning none, is shown as an empty field instead of "-1".
            proxyPortEt.setText((port >= 0) ? ("" + port) : "");
            proxyUserEt.setText(setting.getProxyUserName());
            proxyPasswordEt.setText(setting.getProxyPassword());
        } else {
            proxySpinner.setSelection(0, true);
        }

        final EditText uaEt = (EditText) settingWindowPage.findViewById(R.id.window_setting_ua_edittext);
        final MySpinnerButton uaSpinner = (MySpinnerButton) settingWindowPage.findViewById(R.id.window_setting_ua_spinner);
        // Choices past the last preset value are treated as custom: the text is cleared and made
        // editable. Preset choices fill in their UA and lock the field.
        uaSpinner.setOnItemClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 超出预设UA范围的选项为自定义UA，允许手动编辑
                if (which >= uaValues.length) {
                    uaEt.setText("");
                    uaEt.setEnabled(true);
                } else {
                    uaEt.setText(uaValues[which]);
                    uaEt.setEnabled(false);
                }
            }
        });
        // Looks for a preset equal to the window's current UA. The first match selects that index,
        // and no match selects the last spinner item as custom. Both paths install identical apply
        // and default handlers.
        final String ua = setting.getUA();
        boolean isFindSame = false;
        for (int i = 0; i < uaValues.length; i++) {
            String eachUA = uaValues[i];
            if (eachUA.equals(ua)) {
                isFindSame = true;
                uaSpinner.setSelection(i, true);
                uaEt.setText(ua);
                Button applyButton = ((Button) settingWindowPage.findViewById(R.id.setting_window_apply_btn));
                // Adds a one-based window number to the button label, e.g. index 2 gives "<apply
                // label>(<Windows>3)". The index is read from the extra the same way as in
                // getSettingWindow.
                applyButton.setText(applyButton.getText() + "(" + getString(R.string.Windows) + (getIntent().getIntExtra(Extra_WindowIndex, MainActivity.getInstance().getShowingWindowIndex()) + 1) + ")");
                // Copies every field into the captured setting and window in a fixed order:
                // history, name, UA, proxy. It saves only at the end, so nothing is written to
                // preferences until this button is pressed.
                applyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setting.setSaveHistory(checkBox.isChecked());
                        window.setWindowName(nameEt.getText().toString());
                        refreshWindowSettingInfoTv();

                        // Read before the proxy branch. The value is used only when the spinner is
                        // not on the custom position.
                        boolean isUseWapProxy = proxySpinner.getSelectedItemPosition() == 1;
                        setting.setUA(uaEt.getText().toString());

                        if (proxySpinner.getSelectedItemPosition() == 2) {
                            String ip = proxyIpEt.getText().toString().trim();
                            String username = proxyUserEt.getText().toString().trim();
                            String password = proxyPasswordEt.getText().toString().trim();
                            // An empty IP is passed on as null rather than as "".
                            if (ip.length() == 0) {
                                ip = null;
                            }
                            // A blank or non-numeric port leaves -1, which the restore code above
                            // then shows as an empty field.
                            int port = -1;
                            try {
                                port = Integer.valueOf(proxyPortEt.getText().toString().trim());
                            } catch (Exception e) {
                            }

                            // Without a username the two-argument overload is used, so any typed
                            // password is not passed on.
                            if (TextUtils.isEmpty(username)) {
                                setting.setProxy(ip, port);
                            } else {
                                setting.setProxy(ip, port, username, password);
                            }
                        } else {
                            // Positions 0 and 1 both end here: true for the WAP proxy, false for
                            // no proxy.
                            setting.setProxy(isUseWapProxy);
                        }
                        setting.saveToPreferences(SettingActivity.this);
                        Toast.makeText(SettingActivity.this, R.string.Commons_DoSuccess, Toast.LENGTH_SHORT).show();
                    }
                });
                // Resets the controls to default choices, then calls performClick on the apply
                // button. The defaults are saved at once through the same path as a manual apply.
                settingWindowPage.findViewById(R.id.setting_window_default_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        checkBox.setChecked(true);
                        nameEt.setText(null);
                        proxySpinner.setSelection(0, true);
                        uaSpinner.setSelection(1, true);
                        Button applyButton = ((Button) settingWindowPage.findViewById(R.id.setting_window_apply_btn));
                        applyButton.performClick();
                    }
                });
                // Stops at the first matching preset, so duplicate UA values always select the
                // lowest index.
                break;
            }
        }
        if (!isFindSame) {
            // The custom choice is assumed to be the last spinner item, one past the preset values
            // handled in the click listener.
            final int CUSTOM_POS = uaSpinner.getItems().length - 1;
            uaSpinner.setSelection(CUSTOM_POS, true);
            uaEt.setText(ua);
            Button applyButton = ((Button) settingWindowPage.findViewById(R.id.setting_window_apply_btn));
            applyButton.setText(applyButton.getText() + "(" + getString(R.string.Windows) + (getIntent().getIntExtra(Extra_WindowIndex, MainActivity.getInstance().getShowingWindowIndex()) + 1) + ")");
            // Same steps as the apply handler in the match branch: copy history, name, UA and
            // proxy, then save and confirm.
            applyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setting.setSaveHistory(checkBox.isChecked());
                    window.setWindowName(nameEt.getText().toString());
                    refreshWindowSettingInfoTv();
                    boolean isUseWapProxy = proxySpinner.getSelectedItemPosition() == 1;
                    setting.setUA(uaEt.getText().toString());

                    if (proxySpinner.getSelectedItemPosition() == 2) {
                        String ip = proxyIpEt.getText().toString().trim();
                        String username = proxyUserEt.getText().toString().trim();
                        String password = proxyPasswordEt.getText().toString().trim();
                        if (ip.length() == 0) {
                            ip = null;
                        }
                        int port = -1;
                        try {
                            port = Integer.valueOf(proxyPortEt.getText().toString().trim());
                        } catch (Exception e) {
                        }
                        if (TextUtils.isEmpty(username)) {
                            setting.setProxy(ip, port);
                        } else {
                            setting.setProxy(ip, port, username, password);
                        }
                    } else {
                        setting.setProxy(isUseWapProxy);
                    }
                    setting.saveToPreferences(SettingActivity.this);
                    Toast.makeText(SettingActivity.this, R.string.Commons_DoSuccess, Toast.LENGTH_SHORT).show();
                }
            });
            // Same reset-then-apply behaviour as the default handler in the match branch.
            settingWindowPage.findViewById(R.id.setting_window_default_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkBox.setChecked(true);
                    nameEt.setText(null);
                    proxySpinner.setSelection(0, true);
                    uaSpinner.setSelection(1, true);
                    Button applyButton = ((Button) settingWindowPage.findViewById(R.id.setting_window_apply_btn));
                    applyButton.performClick();
                }
            });
        }
    }


    /**
     * Closes the settings screen. It takes a View so it can serve as a click handler.
     */
    public void click_finish(View view) {
        finish();
    }

    /**
     * Moves the pager to match the tapped radio button, using the page indices fixed in initViews.
     */
    public void onclick(View view) {
        int id = view.getId();
        if (id == R.id.settinglayout_system) {
            viewPager.setCurrentItem(0, true);
        } else if (id == R.id.settinglayout_window) {
            viewPager.setCurrentItem(1, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkFullScreen();
        // Applied on every resume, so a keep-screen-on change takes effect whenever this screen
        // returns to the foreground.
        checkKeepScreenOn(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Static so any activity can apply the same preference. The flag is set or cleared on the
     * given window each call, never left untouched.
     */
    public static void checkKeepScreenOn(Activity context) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        if (spf.getBoolean("setting_KeepScreenOn", false)) {
            context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean checkFullScreen() {
        return isFullScreen();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches on the changed key. Cached fields are refreshed from the stored value so the
        // static getters below return the new setting immediately.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);

        if (key.equals("setting_textsize")) {
            // The stored string must be the name of a WebSettings.TextSize constant such as
            // "NORMAL", since valueOf converts it directly. It applies to MainActivity's current
            // WebView.
            MainActivity.getInstance().getWebView().getSettings().setTextSize(WebSettings.TextSize.valueOf(spf.getString(key, "NORMAL")));
        } else if (key.equals("setting_fullscreen")) {
            checkFullScreen();
        } else if (key.equals("setting_NightMode")) {
            // Switches AppCompat's process-wide night mode to match the new value.
            if (spf.getBoolean(key, false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } else if (key.equals("setting_imageload")) {
            MainActivity.getInstance().checkImageLoad();
        } else if (key.equals("setting_MutiLoadCount")) {
            Toast.makeText(this, R.string.Setting_CompleteNeedRestart, Toast.LENGTH_SHORT).show();
        } else if (key.equals("setting_gesture")) {
            canGesture = spf.getBoolean(key, true);
        } else if (key.equals("setting_PassImmediatelyWhenError")) {
            isPassImmediatelyWhenError = spf.getBoolean(key, false);
        } else if (key.equals("setting_PauseWhenLoadurlError")) {
            isPauseWhenLoadurlError = spf.getBoolean(key, true);
        } else if (key.equals("setting_RunAfterRedirect")) {
            isRunAfterRedirect = spf.getBoolean(key, true);
        } else if (key.equals("setting_ShowSubScriptTotal")) {
            isShowSubScriptTotal = spf.getBoolean(key, true);
        } else if (key.equals("setting_LoadRetryCount")) {
            try {
                // A non-numeric value is ignored and the previous retry count stays.
                LoadRetryCount = Integer.valueOf(spf.getString(key, "3"));
            } catch (Exception e) {

            }
        } else if (key.equals("setting_ShowIncompletePage")) {
            isShowIncompletePage = false;
        } else if (key.equals("setting_UseViewCache")) {
            isUseViewCache = spf.getBoolean(key, true);
        } else if (key.equals("setting_DisableSystemSleep")) {
            // Inverts the flag: "DisableSystemSleep" true means sleep is not allowed. The default
            // used here is false, while isDisableSystemSleep defaults to true.
            MainActivity.getInstance().setAllowSystemSleep(!spf.getBoolean(key, false));
        } else if (key.equals("setting_HistoryLimit")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // commit() writes synchronously. It fires this listener again for
            // "lastTruncateHistoryDay", which matches no branch here.
            sp.edit().putInt("lastTruncateHistoryDay", 0).commit();
        } else if (key.equals("setting_MaxPageCache")) {
            try {
                // Unlike the static block, a parse failure here shows a toast, and the previous
                // cache size is kept.
                MaxPageCache = Integer.valueOf(spf.getString("setting_MaxPageCache", "7"));
            } catch (Exception e) {
                Toast.makeText(this, "setting fail", Toast.LENGTH_SHORT).show();
            }
        } else if (key.equals("setting_homepage")) {
            Toast.makeText(this, R.string.Setting_HomePageSaved, Toast.LENGTH_SHORT).show();
        } else if (key.equals("setting_PreventSyncCookie")) {
            // The form-submit item is disabled while cookie sync is prevented. See
            // refreshEnableSystemFormSubmitItem.
            refreshEnableSystemFormSubmitItem();
        } else if (key.equals("setting_HighRefreshRate")) {
            boolean enable = spf.getBoolean(key, true);
            // Only turning the option on acts here. Turning it off changes nothing until a
            // restart.
            if (enable) {
                // 开启高刷新率模式
                HighRefreshRateManager.setMaxRefreshRate(this);
            }
        } else if (key.equals("setting_FloatingWindow")) {
            boolean enable = spf.getBoolean(key, false);
            // 先关闭已有的悬浮窗
            FloatingWindowManager.hideFloatingWindow();
            if (enable) {
                // 检查悬浮窗权限
                if (FloatingWindowManager.canDrawOverlays(this)) {
                    FloatingWindowManager.showFloatingWindow(this);
                } else {
                    FloatingWindowManager.requestOverlayPermission(this);
                }
            }
        } else if (key.equals("setting_FloatingWindowContent")) {
            Toast.makeText(this, "需要重启软件生效", Toast.LENGTH_SHORT).show();
        } else if (key.equals("setting_FloatingCloseOnOutside")
                || key.equals("setting_FloatingWidth")
                || key.equals("setting_FloatingHeight")
                || key.equals("setting_FloatingBgColor")
                || key.equals("setting_FloatingTextColor")) {
            Toast.makeText(this, "需要重启软件生效", Toast.LENGTH_SHORT).show();
        } else if (key.equals("setting_DualProcess")) {
            // 保活策略变更，提示需要重启生效
            Toast.makeText(this, "需要重启软件生效", Toast.LENGTH_SHORT).show();
            boolean enable = spf.getBoolean(key, false);
            // Both guard services are always started or stopped together, right after the restart
            // notice.
            if (enable) {
                // 开启双进程守护：启动守护服务
                startService(new Intent(this, MainGuardService.class));
                startService(new Intent(this, GuardService.class));
            } else {
                // 关闭双进程守护：停止守护服务
                stopService(new Intent(this, MainGuardService.class));
                stopService(new Intent(this, GuardService.class));
            }
        } else if (key.equals("setting_SilentMusic")) {
            // 静音音乐保活策略变更，提示需要重启生效
            Toast.makeText(this, "需要重启软件生效", Toast.LENGTH_SHORT).show();
            boolean enable = spf.getBoolean(key, false);
            // Silent playback starts or stops at once, even though the toast above asks for a
            // restart.
            if (enable) {
                SilentMusicManager.start(this);
            } else {
                SilentMusicManager.stop();
            }
        } else if (key.equals("setting_JobScheduler")) {
            // JobScheduler保活策略变更，提示需要重启生效
            Toast.makeText(this, "需要重启软件生效", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run after addPreferencesFromResource, since it looks up the form-submit item by key.
     */
    public void refreshEnableSystemFormSubmitItem() {
        findPreference("setting_EnableSystemFormSubmit").setEnabled(!isPreventSyncCookie());
    }

    /**
     * These getters return the static caches. The caches change only through the static block or
     * through this listener while a SettingActivity is registered, so preference edits made
     * elsewhere are not seen.
     */
    public static int getLoadRetryCount() {
        return LoadRetryCount;
    }

    public static boolean isCanGesture() {
        return canGesture;
    }

    public static boolean isPassImmediatelyWhenError() {
        return isPassImmediatelyWhenError;
    }

    public static boolean isPauseWhenLoadurlError() {
        return isPauseWhenLoadurlError;
    }

    public static boolean isRunAfterRedirect() {
        return isRunAfterRedirect;
    }

    public static boolean isShowIncompletePage() {
        return isShowIncompletePage;
    }

    public static boolean isShowSubScriptTotal() {
        return isShowSubScriptTotal;
    }

    public static boolean isUseViewCache() {
        return isUseViewCache;
    }

}
