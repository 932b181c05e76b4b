/*
 * Once added to a WebView, the methods marked @JavascriptInterface can be called by page scripts.
 * They read app version info, log, show dialogs, open or navigate pages, step through history,
 * submit forms through the app, start downloads and show cookies. Bridge calls arrive on a WebView
 * background thread rather than the UI thread, so several methods post their work to MainActivity
 * with runOnUiThread before touching views. History and cookie display act on the window
 * MainActivity is showing, while form clicks and loads go to the ZDWebView given to the public
 * constructor.
 */
package com.js.jscom.window;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.bossturban.webviewmarker.TextSelectionControlListener;
import com.bossturban.webviewmarker.TextSelectionController;
import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.PageStackController;
import com.js.jscom.R;
import com.js.jscom.model.FormInfo;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.DownloadHandler;
import com.js.jscom.utils.MyUtils;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaScriptInterface extends TextSelectionController
{

    ZDWebView zdWebView;

    private JavaScriptInterface(TextSelectionControlListener listener) {
        super(listener);
        
    }

    /**
     * Passes a null selection listener to TextSelectionController; this constructor is the one
     * that sets zdWebView.
     */
    public JavaScriptInterface(ZDWebView zdWebView) {
        super(null);
        this.zdWebView = zdWebView;
    }

    @JavascriptInterface
    public String versionName(){
        return App.getVersionName();
    }

    @JavascriptInterface
    public int versionCode(){
        return App.getVersionCode();
    }

    @JavascriptInterface
    public String packageName(){
        return zdWebView.getContext().getPackageName();
    }

    @JavascriptInterface
    public void log(String s){
        Log.d("faxJs",s);
    }
    @JavascriptInterface
    public void logE(String s){
        Log.e("faxJs",s);
    }

    @JavascriptInterface
    public void alert(String title,final String s){
        // The single-argument decode turns percent escapes and '+' back into characters, e.g.
        // "a%20b+c" becomes "a b c"; the copy button copies this decoded text.
        final String decoded = URLDecoder.decode(s);

        new BasicDialogBuilder(zdWebView.getContext())
                .setTitle(title)
                .setMessage(decoded)
                .setNegativeButton(R.string.Commons_Copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.copyTextToClipboard(zdWebView.getContext(),decoded,null);
                    }
                })
                .setPositiveButton(null)
                .create().show();
    }

    /**
     * Returns the same values as versionName and versionCode, so scripts can use either name.
     */
    @JavascriptInterface
    public String getVersionName() {
        return App.getVersionName();
    }

    @JavascriptInterface
    public int getVersionCode() {
        return App.getVersionCode();
    }

    @JavascriptInterface
    public void openPage(final String url) {
        PageStackController.openNewPage(zdWebView.getContext(),url);
    }

    @JavascriptInterface
    public void openPage(final String url,final String charset) {
        PageStackController.openNewPage(zdWebView.getContext(),url,charset);
    }

    @JavascriptInterface
    public void get(final String url) {
        // Same as navigate.
        navigate(url);
    }

    @JavascriptInterface
    public void anchorForm(final String formJson) {
        // The form JSON is parsed on the bridge thread; only the click, or the error dialog, runs
        // on the UI thread.
        final FormInfo formInfo = new FormInfo(formJson);
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(formInfo.canBeUse()){
                    zdWebView.clickForm(formInfo);
                }else {
                    alert("error","表单无效\nform is invalid\n"+formJson);
                }
            }
        });
    }

    /**
     * @return 是否执行默认动作.
     */
    @JavascriptInterface
    public boolean form(final String formJson) {
        final FormInfo formInfo = new FormInfo(formJson);
        // An unusable form is left to the page's own submit.
        if(!formInfo.canBeUse()){ return true;}

        // The page also submits by itself when the showing window is not recording, cookie sync is
        // not prevented and system form submit is enabled. Otherwise the app clicks the form
        // itself and returns false.
        if(!MainActivity.getInstance().getShowingWindow().isRecording() && !SettingActivity.isPreventSyncCookie() && SettingActivity.isEnableSystemFormSubmit()) return true;


        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(formInfo.canBeUse()){
                    zdWebView.clickForm(formInfo);
                }else {
                    alert("error","表单无效\nform is invalid\n"+formJson);
                }
            }
        });

        return false;
    }

    @JavascriptInterface
    public void navigate(final String url) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView methods must be called on the UI thread, hence the post.
                zdWebView.loadUrl(url);
            }
        });
    }
    @JavascriptInterface
    public void back() {
        goHistory(-1);
    }

    @JavascriptInterface
    public void forward(){
        goHistory(1);
    }

    @JavascriptInterface
    public void goHistory(int steps) {
        if(steps == 0){zdWebView.getActivity().getShowingWindow().reload();return;}
        // Negative steps give one clickGoBack, then |steps|-1 goBack calls; e.g. -3 gives
        // clickGoBack plus goBack at i = -2 and i = -1. Positive steps mirror this, so 2 gives
        // clickGoForward plus one goForward.
        if(steps < 0){
            zdWebView.getActivity().getShowingWindow().clickGoBack(true);
            for(int i = steps + 1;i < 0;i++){
                zdWebView.getActivity().getShowingWindow().goBack();
            }
        }else {
            zdWebView.getActivity().getShowingWindow().clickGoForward(true);
            for(int i = steps - 1;i > 0;i--){
                zdWebView.getActivity().getShowingWindow().goForward();
            }
        }

    }

    @JavascriptInterface
    public void download(final String url) {
        try{
            // Any exception from the app's own download path hands the URL to another app instead.
            DownloadHandler.onDownloadStartNoStream(MainActivity.getInstance(),url);
        }catch(Exception e){
            downloadOther(url);
        }
    }

    /**
     * 尝试使用其它软件下载
     */
    @JavascriptInterface
    public void downloadOther(final String url) {
        // ACTION_VIEW with the URL as data lets the system pick an app registered for it;
        // startActivity throws ActivityNotFoundException when no app matches.
        Intent i = new Intent();
        i.setData(Uri.parse(url));
        i.setAction(Intent.ACTION_VIEW);
        zdWebView.getContext().startActivity(i);
    }


    @JavascriptInterface
    public void remoteLog(String c,String s){
        remoteLog(c,s,1);
    }

    @JavascriptInterface
    public void remoteLog(String c,String s,int l){
    }

    @JavascriptInterface
    public void showCookie() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = zdWebView.getUrl();
                List<Cookie> cookies =  MainActivity.getInstance().getShowingWindow().getCookieStore().getCookies();
                StringBuilder s = new StringBuilder();
                for(Cookie c:cookies){
                    if(url.contains(c.getDomain())) s.append(c.getName()).append("=").append(c.getValue()).append("; ");
                }
                // The second line shows the WebView CookieManager's cookies for the same URL; a
                // null result is appended as the text "null".
                s.append("\n").append(CookieManager.getInstance().getCookie(url));
                new BasicDialogBuilder(zdWebView.getContext())
                        .setMessage(s)
                        .show();
            }
        });
    }

    @JavascriptInterface
    public void showAllCookie() {
        // Groups every cookie in the showing window's store by domain; cookies with an empty
        // domain are left out.
        List<Cookie> cookies =  MainActivity.getInstance().getShowingWindow().getCookieStore().getCookies();
        Map<String,List<Cookie>> cookiesMap = new HashMap<>();
        for(int i = 0,k = cookies.size();i < k;i++){
            Cookie cookie = cookies.get(i);
            String domain = cookie.getDomain();
            if(TextUtils.isEmpty(domain)) continue;
            List<Cookie> domainCookies = cookiesMap.get(domain);
            if(domainCookies == null){domainCookies = new ArrayList<>();cookiesMap.put(domain,domainCookies);}
            domainCookies.add(cookie);
        }
        StringBuilder s = new StringBuilder();
        CookieManager systemCookieManager = CookieManager.getInstance();

        // HashMap iteration gives no fixed domain order. For each domain, one line holds the
        // store's name=value pairs and the next holds the system CookieManager's cookies for the
        // URL that WebCoreHelper builds from that domain.
        for(Map.Entry<String,List<Cookie>> entryDomain : cookiesMap.entrySet()){
            String domain = entryDomain.getKey();

            List<Cookie> domainCookies = entryDomain.getValue();
            s.append("["+domain+"]:\n").append("*****");
            for(Cookie c:domainCookies){
                s.append(c.getName()+"="+c.getValue()+"; ");
            }
            s.append("\n");
            String sysCookieUrl = WebCoreHelper.getUrlFormCookieDomain(domain);
            s.append("*****").append(systemCookieManager.getCookie(sysCookieUrl)).append("\n\n");
        }

        new BasicDialogBuilder(zdWebView.getContext())
                .setMessage(s)
                .create().show();
    }

}
