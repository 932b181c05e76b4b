/*
 * Provides an AsyncTask that does nothing: the constructors ignore their arguments, the background
 * step returns null, the callbacks are empty and the setters only return this for chaining.
 */
package com.js.jscom.script;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 空实现的异步任务
 */
public class RestTask<T> extends AsyncTask<Void, Void, T> {

	public RestTask(Context context, String taskmark) {
	}

	public RestTask(Context context, Object jscom) {
	}

	public RestTask(){
	}

	/**
	 * Starts the task with no parameters through AsyncTask's execute.
	 */
	public void execute() {
		super.execute();
	}

	@Override
	public T doInBackground(Void... params) {
		return null;
	}

	/**
	 * 业务处理成功
	 */
	public void onPostExecuteSuc(T json) {

	}

	public void onPostExecuteFail(int responsecode, String url) {

	}

	/**
	 * 设置是否显示业务错误对话框
	 */
	public RestTask<T> setShowCommonBizErrorDialog(boolean show){
		return this;
	}

	public RestTask<T> setToast(boolean toast){
		return this;
	}
}
