/*
 * Runs one HTTP request off the main thread and turns the response body into a result.
 * doInBackground calls loadData, which executes the stored request through FAXHttpUtil and records
 * the status code, then passes the body to the subclass's instanceObject. Cancelling aborts the
 * in-flight request before delegating to the parent.
 */
package com.lanvevel.task;

import android.content.Context;

import com.lanvevel.http.FAXHttpUtil;
import com.lanvevel.http.StringResponse;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

public abstract class HttpAsyncTask<T> extends ResultAsyncTask<T> {
    HttpRequestBase request;

    public HttpAsyncTask(Context context) {
        super(context);
    }

    public HttpAsyncTask(Context context, String URL) {
        super(context);
        request = new HttpGet(URL);
    }

    public HttpAsyncTask(Context context, HttpRequestBase request) {
        super(context);
        this.request = request;
    }

    @Override
    public T doInBackground(Void... params) {
        try {
            String json = loadData();
            return instanceObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure in loading or parsing, including an exception thrown by instanceObject,
        // yields a null result instead of propagating.
        return null;
    }

    @Override
    public boolean performCancel(boolean mayInterruptIfRunning) {
        try {
            if (null != request) {
                request.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.performCancel(mayInterruptIfRunning);
    }

    /**
     * Reset to -1 at the start of every loadData call, so -1 afterwards means no request was set
     * or FAXHttpUtil returned null.
     */
    protected int lastRequestCode = -1;

    public String loadData() {
        lastRequestCode = -1;
        if (null != request) {
            StringResponse resp = FAXHttpUtil.execute(request);
            if (null != resp) {
                lastRequestCode = resp.getCode();
                return resp.getContent();
            }
        }
        return null;
    }

    public abstract T instanceObject(String json) throws Exception;


    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }
}
