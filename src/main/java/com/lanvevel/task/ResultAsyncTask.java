package com.lanvevel.task;

import android.content.Context;
import android.os.AsyncTask;

import com.js.jscom.R;

/**
 * A task whose result is handed to onPostExecuteSuc, or to onPostExecuteFail when there is none.
 * execute() goes through executeOnExecutor(), so a subclass picks the executor.
 */
public abstract class ResultAsyncTask<T> extends AsyncTask<Void, Void, T> {

    protected Context context;

    public ResultAsyncTask(Context context) {
        this.context = context;
    }

    public void execute() {
        executeOnExecutor();
    }

    public void executeOnExecutor() {
        // Tasks run in parallel on the shared pool, not one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean performCancel(boolean mayInterruptIfRunning) {
        return cancel(mayInterruptIfRunning);
    }

    @Override
    protected void onPostExecute(T result) {
        // A null result from doInBackground means failure, so a task that succeeds must return
        // something non-null.
        if (result != null) {
            onPostExecuteSuc(result);
        } else {
            // A cancelled task reaches neither callback, because AsyncTask then calls onCancelled
            // instead.
            onPostExecuteFail(context.getString(R.string.Commons_DoFail));
        }
    }

    public abstract void onPostExecuteSuc(T result);

    public abstract void onPostExecuteFail(String msg);
}
