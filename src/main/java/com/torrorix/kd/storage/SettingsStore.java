/*
 * Wraps one private preferences file, whose name the caller chooses. It stores cached server data,
 * the push message, login details, the device address to connect to and the saved language. Writes
 * use apply, so they return at once and reach disk in the background. Cache getters return an
 * empty string when unset, login and address getters return null, and the server tag returns -1.
 */
package com.torrorix.kd.storage;

import java.util.Locale;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的用户信息、服务器数据缓存和语言设置（SharedPreferences）。
 */
public class SettingsStore {
	private SharedPreferences prefs;

	public SettingsStore(Context context, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		// Each single-key setter commits its own edit.
		prefs.edit().putString(key, value).apply();
	}

	private void put(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	// 服务器数据缓存
	public String getAllCarBrandsData() {
		return prefs.getString("AllCarBrandsData", "");
	}

	public void setAllCarBrandsData(String data) {
		put("AllCarBrandsData", data);
	}

	public String getAllBinAndVerData() {
		return prefs.getString("AllBinAndVerData", "");
	}

	public void setAllBinAndVerData(String data) {
		put("AllBinAndVerData", data);
	}

	public String getPushMsg() {
		return prefs.getString("PushMsg", "");
	}

	public void setPushMsg(String msg) {
		put("PushMsg", msg);
	}

	public String getMatRemote() {
		return prefs.getString("MatRemote", "");
	}

	public void setMatRemote(String keyIds) {
		put("MatRemote", keyIds);
	}

	// 登录信息
	public String getLoginName() {
		// Unset login values come back as null, unlike the cache getters above, which give an
		// empty string.
		return prefs.getString("LoginName", null);
	}

	public void setLoginName(String name) {
		put("LoginName", name);
	}

	public String getLoginPwd() {
		return prefs.getString("LoginPwd", null);
	}

	public void setLoginPwd(String pwd) {
		put("LoginPwd", pwd);
	}

	public String getLoginUserId() {
		return prefs.getString("LoginUserId", null);
	}

	public void setLoginUserId(String userId) {
		put("LoginUserId", userId);
	}

	public String getLoginUserIcon() {
		return prefs.getString("LoginUserIcon", null);
	}

	public void setLoginUserIcon(String icon) {
		put("LoginUserIcon", icon);
	}

	public void setLoginUserType(int type) {
		put("LoginUserType", type);
	}

	public void setLoginUserGender(String gender) {
		put("LoginUserGender", gender);
	}

	public int getLoginUserIdServerTag() {
		// Returns -1 when no tag has been saved.
		return prefs.getInt("LoginUserIdServerTag", -1);
	}

	public void setLoginUserIdServerTag(int tag) {
		put("LoginUserIdServerTag", tag);
	}

	// 要连接的 KD 地址
	public String getWantConnectMacAddr() {
		return prefs.getString("WantConnectMacAddr", null);
	}

	public void setWantConnectMacAddr(String addr) {
		put("WantConnectMacAddr", addr);
	}

	// 语言：保存的语言，没有则用当前的
	public Locale getLocale(Context context) {
		// Saved "zh" and "CN" give the locale zh_CN; a saved language with no country gives an
		// empty country.
		String language = prefs.getString("Language", null);
		if (null != language) {
			return new Locale(language, prefs.getString("Country", ""));
		}
		// With no saved language the current configuration locale is returned, and it is not
		// saved.
		return context.getResources().getConfiguration().locale;
	}

	public void setLocale(Context context, Locale locale) {
		// Language and country are written in one edit so they change together.
		prefs.edit().putString("Language", locale.getLanguage())
				.putString("Country", locale.getCountry()).apply();
	}
}
