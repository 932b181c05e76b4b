package com.js.jscom;

import android.content.Context;

/**
 * Opens the pages that page scripts (local_obj.openPage) and link views ask for, each as a new
 * window of the browser on top of the shown one.
 */
public class PageStackController {

    /**
     * Behaves the same as passing no charset.
     */
    public static void openNewPage(Context ctx, String url) {
        openNewPage(ctx, url, null);
    }

    /**
     * The browser decodes a page with the charset the server or the page declares; the charset
     * asked for here is not applied (windows have no per-page charset).
     */
    public static void openNewPage(Context ctx, final String url, String charset) {
        final MainActivity activity = MainActivity.getInstance();
        // Without a live MainActivity, the request is dropped.
        if (activity == null)
            return;
        // The JS bridge calls this on its own thread; windows are made on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.newWindow(url);
            }
        });
    }
}
