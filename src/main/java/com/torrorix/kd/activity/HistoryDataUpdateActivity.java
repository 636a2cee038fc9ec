/*
 * Shows the stored data version written by the bulk download. The text before "#|" is the version,
 * and the text after it, if any, is the update notes.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.StringUtil;

/**
 * 数据更新记录：已下载数据的版本 "[0]" 和更新内容 "[1]"（keyverpage.aspx 的应答）。
 */
public class HistoryDataUpdateActivity extends ScreenActivity {

	public HistoryDataUpdateActivity() {
		super(R.layout.activity_historydataupdate, R.string.screen_history_update);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView versionText = (TextView) findViewById(R.id.version_tv);
		String data = new SettingsStore(this, "torrorix_kdcn_saveUser").getAllBinAndVerData();
		// If nothing is stored yet, the no-data message is shown.
		if (data.equals("")) {
			versionText.setText(R.string.screen_no_data);
		} else {
			String[] parts = StringUtil.split(data, "#|");
			versionText.setText(parts[0]);
			// A string without "#|" yields a single part, and the notes view is left unchanged.
			if (parts.length > 1) {
				((TextView) findViewById(R.id.note_tv)).setText(parts[1]);
			}
		}
	}
}
