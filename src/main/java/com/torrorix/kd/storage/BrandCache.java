/*
 * Caches one brand's remote control list as a string in a private preferences file, keyed by the
 * brand ID given at construction. getData returns an empty string when nothing has been saved.
 */
package com.torrorix.kd.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 每个品牌的遥控器列表缓存，以品牌 ID 为键。
 */
public class BrandCache {
	private SharedPreferences prefs;
	private String brandId;

	public BrandCache(Context context, String brandId) {
		prefs = context.getSharedPreferences("torrorix_kd_brandcache", Context.MODE_PRIVATE);
		this.brandId = brandId;
	}

	public String getData() {
		return prefs.getString(brandId, "");
	}

	public void saveData(String data) {
		prefs.edit().putString(brandId, data).apply();
	}
}
