/*
 * Starts a download of a URL through the system DownloadManager. The two-argument overload passes
 * a null content type, which the main overload infers from the URL's extension. It then checks
 * external storage, showing an alert and stopping unless storage is mounted. Otherwise it enqueues
 * a request that saves into the public Downloads directory with the URL's cookies, shows a toast,
 * and opens the system downloads view.
 */
package com.js.jscom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.js.jscom.R;

public class DownloadHandler {
    public static void onDownloadStartNoStream(final Activity activity, final String url) throws Exception {
        onDownloadStartNoStream(activity,url,null);
    }
    public static void onDownloadStartNoStream(final Activity activity, final String url, String contentType) throws Exception {

        if (contentType==null)
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        // Check to see if we have an SDCard
        String status = Environment.getExternalStorageState();
        // Guessed from the URL and MIME type with no Content-Disposition header; computed before
        // the storage check because the no-card message uses it.
        String fileName = URLUtil.guessFileName(url, null,contentType);

        // Any state other than mounted, read-only included, stops the download here.
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            int title;
            String msg;

            // Check to see if the SDCard is busy
            if (status.equals(Environment.MEDIA_SHARED)) {
                msg = activity.getString(R.string.download_sdcard_busy_dlg_msg);
                title = R.string.download_sdcard_busy_dlg_title;
            } else {
                msg = activity.getString(R.string.download_no_sdcard_dlg_msg, fileName);
                title = R.string.download_no_sdcard_dlg_title;
            }

            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(msg)
                    .setPositiveButton(R.string.Commons_Ok, null)
                    .show();
            // Returning here keeps a request from being built when there is nowhere to save the
            // file.
            return;
        }

        try{
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(contentType);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setDescription(activity.getString(R.string.download_from_zdllq));
            String cookies = CookieManager.getInstance().getCookie(url);
            // Sends the WebView cookies for this URL, so the download uses the same session as the
            // page.
            request.addRequestHeader("cookie", cookies);
            request.setShowRunningNotification(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Toast.makeText(activity, R.string.download_pending, Toast.LENGTH_SHORT).show();
            // Only IllegalArgumentException is caught below, e.g. from a URL whose scheme the
            // Request rejects; other exceptions propagate to the caller, as the throws clause
            // allows.
            dm.enqueue(request);
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        catch (IllegalArgumentException ex){
            Toast.makeText(activity, R.string.cannot_download, Toast.LENGTH_SHORT).show();
        }
    }
}
