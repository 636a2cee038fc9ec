/*
 * Downloads every brand's remote list and each remote's bin file for offline use. A button click
 * disables the button and runs DownloadTask. The task uses the cached brand list, or fetches and
 * caches it. For each brand it fetches the remote list, saves it in a BrandCache keyed by brand
 * ID, and downloads each remote's bin into ENCODE_DATA_DIR. The data version is fetched and stored
 * only after the loop ends without failure or cancellation. Any failed request or exception ends
 * the run with -1, and leaving the screen cancels a running task.
 */
package com.torrorix.kd.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.storage.BrandCache;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 离线下载：所有品牌的遥控器列表（BrandCache）和每个遥控器的 bin，完成后保存数据版本。
 */
public class DownloadAllRCDataActivity extends ScreenActivity {

	private SettingsStore settings = null;
	private View downloadButton = null;
	private TextView progressText = null;
	private DownloadTask downloadTask = null;

	public DownloadAllRCDataActivity() {
		super(R.layout.activity_downloadallrcdata, R.string.screen_download_all);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SettingsStore(getApplicationContext(), "torrorix_kdcn_saveUser");
		progressText = (TextView) findViewById(R.id.progress_tv);
		downloadButton = findViewById(R.id.download_btn);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadButton.setEnabled(false);
				downloadTask = new DownloadTask();
				downloadTask.execute(0);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loop checks isCancelled before each brand, and the version step rejects a cancelled
		// run, so a cancelled run saves no data version.
		if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			downloadTask.cancel(true);
		}
	}

	/** 下载一个遥控器的 bin 到 ENCODE_DATA_DIR（同详情页的 downloadBin） */
	private static void downloadBin(int keyId) throws IOException {
		// The URL is SERVER_URL + "kdimg/codeData/<keyId>.bin". For example, keyId 123 is written
		// to 123.bin, which replaces any earlier file of that name.
		HttpURLConnection conn = (HttpURLConnection) new URL(AppConstants.SERVER_URL
				+ "kdimg/codeData/" + keyId + ".bin").openConnection();
		// Limits of 10 seconds for connecting and for each read.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		InputStream inputStream = conn.getInputStream();	// 404 等错误在这里抛出
		FileOutputStream fileOutputStream = new FileOutputStream(
				new File(AppConstants.ENCODE_DATA_DIR, keyId + ".bin"));
		// The file and stream are closed and the connection dropped even when a read or write
		// throws; the exception still reaches the caller.
		try {
			byte[] buf = new byte[1024];
			int ch = -1;
			while ((ch = inputStream.read(buf)) != -1) {
				fileOutputStream.write(buf, 0, ch);
			}
		} finally {
			fileOutputStream.close();
			inputStream.close();
			conn.disconnect();
		}
	}

	/*
	 * 下载全部数据
	 * 返回结果：1 成功；-1 失败（不保存数据版本）
	 * 进度：已完成品牌数、品牌总数
	 */
	private class DownloadTask extends LoadingTask {

		public DownloadTask() {
			super(null);
		}

		@Override
		protected Integer loadData(Integer... params) {
			try {
				String brands = settings.getAllCarBrandsData();
				if (!brands.contains("#|")) {	// 没有缓存的品牌列表
					brands = HttpUtils.get(AppConstants.SERVER_URL + "brandpage.aspx");
					if (null == brands || !brands.contains("#|")) {
						return -1;
					}
					// Cached so later runs and the search screen can reuse the brand list.
					settings.setAllCarBrandsData(brands);
				}
				// The bin directory must exist before FileOutputStream opens files in it.
				new File(AppConstants.ENCODE_DATA_DIR).mkdirs();
				String[] brandRows = records(brands);
				for (int i = 0; i < brandRows.length && !isCancelled(); i++) {
					int brandId;
					try {
						// Rows whose first field is not a number are skipped rather than treated
						// as failures.
						brandId = Integer.parseInt(brandRows[i].split(",")[0]);
					} catch (NumberFormatException e) {
						continue;
					}
					String remotes = HttpUtils.get(AppConstants.SERVER_URL + "keypage.aspx?brandid=" + brandId);
					if (null == remotes || !remotes.contains("#|")) {
						// One failed brand request aborts the whole run. Brands already processed
						// keep their saved lists and bins.
						return -1;
					}
					new BrandCache(getApplicationContext(), String.valueOf(brandId)).saveData(remotes);
					for (String remote : records(remotes)) {
						try {
							// A non-numeric ID is ignored. An IOException from any bin, such as a
							// 404, reaches the outer catch and fails the run.
							downloadBin(Integer.parseInt(remote.split(",")[0]));
						} catch (NumberFormatException e) {
							// 没有遥控器的品牌
						}
					}
					// For example, (3, 40) reports that 3 of 40 brands are done.
					publishProgress(i + 1, brandRows.length);
				}
				String version = HttpUtils.get(AppConstants.SERVER_URL + "keyverpage.aspx");
				// A cancelled run returns -1 here even if every brand was fetched.
				if (isCancelled() || null == version || !version.contains("#")) {
					return -1;
				}
				settings.setAllBinAndVerData(version);
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the number of completed brands and values[1] the total, filled into the
			// screen_progress string.
			progressText.setText(getString(R.string.screen_progress, values[0], values[1]));
		}

		@Override
		protected void updateView(Integer result) {
			// Re-enabled on both success and failure so the user can try again.
			downloadButton.setEnabled(true);
			if (result == 1) {
				helper.setUpdateAvailable(false);	// 去掉 "New" 标记
				ToastUtil.showToast(DownloadAllRCDataActivity.this, getString(R.string.screen_download_done));
			} else {
				ToastUtil.showToast(DownloadAllRCDataActivity.this, getString(R.string.server_result_error));
			}
		}
	}
}
