/*
 * Base for background jobs that report a Boolean outcome: a subclass supplies doInBackground, and
 * callers chain the setters and then call execute(). execute shows the optional progress dialog
 * and starts the task on the shared thread pool. onPostExecute dismisses the dialog and then runs
 * the success or failure runnable. It shows the toast for that outcome only when no runnable is
 * set for it.
 */
package com.js.jscom.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.js.jscom.R;

public abstract class AsyncTaskBase extends AsyncTask<Void, Object, Boolean> {
    private boolean isSucToast = true;
    private boolean isFailToast = true;
    private boolean isDismissPd = true;

    private String sucToast, failToast;
    private ProgressDialog progressDialog;
    private Runnable onSucRun;
    private Runnable onFailRun;
    private Context context;

    private String getSucToast() {
        // A null text falls back to the string resource, so setToast(null) restores both defaults.
        return sucToast == null ? context.getString(R.string.Commons_DoSuccess) : sucToast;
    }

    private String getFailToast() {
        return failToast == null ? context.getString(R.string.Commons_DoFail) : failToast;
    }

    public AsyncTaskBase(Context context) {
        this.context = context;
    }

    /**
     * 使用相同的提示语
     */
    public AsyncTaskBase setToast(String str) {
        return setToast(str, str);
    }

    public AsyncTaskBase setToast(String sucToast, String failToast) {
        this.sucToast = sucToast;
        this.failToast = failToast;
        return this;
    }

    public AsyncTaskBase setToast(boolean isSucToast, boolean isFailToast) {
        this.isSucToast = isSucToast;
        this.isFailToast = isFailToast;
        return this;
    }

    public AsyncTaskBase setToast(boolean isSuc) {
        return setToast(isSuc, isSuc);
    }

    public AsyncTaskBase setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        return this;
    }

    public AsyncTaskBase setProgressDialogDefault() {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.Commons_PleaseWait));
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels the task with interruption; a cancelled AsyncTask
                // gets onCancelled instead of onPostExecute, so no toast or runnable follows.
                AsyncTaskBase.this.cancel(true);
            }
        });
        setProgressDialog(pd);
        return this;
    }

    public AsyncTaskBase setDismissPd(boolean isDismissPd) {
        this.isDismissPd = isDismissPd;
        return this;
    }


    public AsyncTaskBase setOnSuccessRunnable(Runnable onSucRun) {
        this.onSucRun = onSucRun;
        return this;
    }

    public AsyncTaskBase setOnFailRunnable(Runnable onFailRun) {
        this.onFailRun = onFailRun;
        return this;
    }

    @Override
    public void onPostExecute(Boolean result) {
        Dialog pd = progressDialog;
        if (pd != null && isDismissPd)
            pd.dismiss();
        // A null result counts as failure.
        if (result != null && result) {
            if (onSucRun == null && isSucToast)
                Toast.makeText(context, getSucToast(), Toast.LENGTH_SHORT).show();
            if (onSucRun != null)
                onSucRun.run();
        } else {
            if (onFailRun == null && isFailToast)
                Toast.makeText(context, getFailToast(), Toast.LENGTH_SHORT).show();
            if (onFailRun != null)
                onFailRun.run();
        }
    }

    public void execute() {
        // Must be called on the UI thread because it shows a dialog; as with any AsyncTask,
        // starting the same instance a second time throws IllegalStateException.
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
        // THREAD_POOL_EXECUTOR lets tasks run in parallel rather than queued one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
