/**
 * Stand-in for a ShareSDK sign-in platform: signs in as the account set by ShareSDK.setAccount and
 * answers on the main looper (onError when no account is set).
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
	private static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public Platform(Context context) {
	}

	public boolean isValid() {
		return null != db.getUserId();
	}

	public void removeAccount() {
		db.setUser(new String[4]);
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	/**
	 * Ignores account and signs in as the ShareSDK.setAccount user, unlike ShareSDK, which asks
	 * the platform for that account's details.
	 */
	public void showUser(String account) {
		signIn(ACTION_USER_INFOR);
	}

	public void authorize() {
		signIn(ACTION_AUTHORIZING);
	}

	public PlatformDb getDb() {
		return db;
	}

	private void signIn(final int action) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String[] user = ShareSDK.account;
				if (null == user) {
					listener.onError(Platform.this, action, new Throwable("no account"));
					return;
				}
				db.setUser(user);
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", user[0]);
				res.put("name", user[1]);
				res.put("icon", user[2]);
				res.put("gender", user[3]);
				listener.onComplete(Platform.this, action, res);
			}
		});
	}
}
