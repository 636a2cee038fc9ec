/*
 * Base AsyncTask that shows an optional loading view, runs loadData on a background thread, then
 * hides the view and passes the result to updateView on the main thread. Subclasses must implement
 * loadData and may override updateView. Both null checks let the task run without any view.
 */
package com.torrorix.kd.util;

import android.os.AsyncTask;
import android.view.View;

import com.torrorix.kd.view.LoadingView;

/**
 * 后台加载任务：加载时显示 LoadingView（可为 null），完成后隐藏并更新界面。
 */
public abstract class LoadingTask extends AsyncTask<Integer, Integer, Integer> {
	private LoadingView loadingView;

	public LoadingTask(LoadingView loadingView) {
		this.loadingView = loadingView;
	}

	@Override
	protected void onPreExecute() {
		if (null != loadingView) {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		return loadData(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (null != loadingView) {
			loadingView.setVisibility(View.GONE);
		}
		updateView(result);
	}

	// 后台执行
	protected abstract Integer loadData(Integer... params);

	// 主线程更新界面
	protected void updateView(Integer result) {
	}
}
