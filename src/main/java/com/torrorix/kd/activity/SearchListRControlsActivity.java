/*
 * Searches remotes cached on the device. onCreate reads the cached brand list, loads each brand's
 * cached remote list from BrandCache, and parses every record into remoteList. Each text change
 * filters that list on part number or FCC ID, ignoring case, and hands the matches to the adapter.
 * Tapping a row opens RemoteControlDetailActivity with that remote. Brands with no cached data add
 * nothing.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.adapter.RemoteControlAdapter;
import com.torrorix.kd.bean.RemoteControl;
import com.torrorix.kd.storage.BrandCache;
import com.torrorix.kd.storage.SettingsStore;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 搜索遥控器：在已缓存品牌的遥控器中按型号（partNo）或 FCC ID 查找。
 */
public class SearchListRControlsActivity extends ScreenActivity
		implements TextWatcher, AdapterView.OnItemClickListener {

	private ArrayList<RemoteControl> remoteList = new ArrayList<RemoteControl>();	//所有缓存的遥控器
	private RemoteControlAdapter adapter = null;

	public SearchListRControlsActivity() {
		super(R.layout.activity_searchlistrcontrols, R.string.screen_search);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RemoteControlAdapter(this);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		((EditText) findViewById(R.id.search_et)).addTextChangedListener(this);

		String brands = new SettingsStore(getApplicationContext(), "torrorix_kdcn_saveUser").getAllCarBrandsData();
		// Without a cached brand list the search list stays empty.
		if (brands.contains("#|")) {
			for (String brand : records(brands)) {
				// The brand ID is the first comma field of a brand record, the same key the
				// download uses when caching.
				String brandData = new BrandCache(getApplicationContext(), brand.split(",")[0]).getData();
				if (brandData.contains("#|")) {
					for (String record : records(brandData)) {
						addRemote(record);
					}
				}
			}
		}
	}

	/** 一条遥控器记录：13 个逗号字段（顺序同 RemoteControl） */
	private void addRemote(String record) {
		//要加一个空格，不然最后一个为空的元素会被去掉
		String[] infos = (record + " ").split(",");
		// A record with fewer than 13 fields after padding, or with a non-numeric KeyID, is
		// dropped.
		if (infos.length < 13) {
			return;
		}
		RemoteControl bean = new RemoteControl();
		try {
			bean.setKeyId(Integer.parseInt(infos[0]));
		} catch (NumberFormatException e) {
			return;
		}
		bean.setPartNo(infos[1]);
		bean.setKdVersionType(infos[2]);
		bean.setFccId(infos[3]);
		bean.setFrequency(infos[4]);
		bean.setCodeHelp(infos[5]);
		bean.setKeyUpTime(infos[6]);
		bean.setCustomizePartNo(infos[7]);
		bean.setKdRcType2(infos[8]);
		bean.setDisplayFlag(infos[9]);
		bean.setSelect(infos[10].trim());
		bean.setSharedUserId(infos[11]);
		bean.setRegisterTime(infos[12]);
		remoteList.add(bean);
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString().toLowerCase(Locale.getDefault());
		ArrayList<RemoteControl> found = new ArrayList<RemoteControl>();
		// Empty text shows no results rather than the whole list.
		if (text.length() > 0) {
			for (RemoteControl bean : remoteList) {
				if (bean.getPartNo().toLowerCase(Locale.getDefault()).contains(text)
						|| bean.getFccId().toLowerCase(Locale.getDefault()).contains(text)) {
					found.add(bean);
				}
			}
		}
		// Called even with an empty list, so earlier matches are cleared.
		adapter.setData(found, true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the adapter's current matches, not remoteList.
		open(new Intent(this, RemoteControlDetailActivity.class).putExtra(
				RemoteControlDetailActivity.RCONTROL_BEAN_TAG, (RemoteControl) adapter.getItem(position)));
	}
}
