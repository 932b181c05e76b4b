/*
 * The constructor and execute perform no work; setProgressDialog only returns this, for chained
 * calls.
 */
package com.js.jscom.utils;

import android.content.Context;

public class DownloadTask {

    public DownloadTask(Context context,String url){

    }

    public void execute() {

    }

    public DownloadTask setProgressDialog() {
        return this;
    }
}
