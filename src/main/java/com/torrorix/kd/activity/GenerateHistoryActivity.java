/*
 * Lists the KeyIDs returned by SettingsStore.getMatRemote, stored as one comma-separated string,
 * one KeyID per row.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.storage.SettingsStore;

/**
 * 生成记录：已生成、尚未上传的遥控器 KeyID（getMatRemote，逗号分隔）。
 */
public class GenerateHistoryActivity extends ScreenActivity {

	public GenerateHistoryActivity() {
		super(R.layout.activity_generatehistory, R.string.screen_generate_history);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String keyIds = new SettingsStore(this, "torrorix_kdcn_saveUser").getMatRemote();
		ListView listView = (ListView) findViewById(R.id.listview);
		// The empty view is shown while no adapter is set or the adapter has no rows.
		listView.setEmptyView(findViewById(R.id.empty_tv));
		// An empty string gets no adapter, because splitting "" would produce one blank row.
		if (!keyIds.equals("")) {
			listView.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, keyIds.split(",")));
		}
	}
}
