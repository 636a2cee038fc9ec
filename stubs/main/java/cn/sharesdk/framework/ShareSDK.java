/** Stand-in for the ShareSDK sign-in and share service: holds the account that sign-in signs in as. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	// 登录时使用的帐号：userId, userName, userIcon, userGender；null 时登录失败
	static volatile String[] account = null;

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** Test/run hook: every platform signs in as this user from now on; a null userId clears it. */
	public static void setAccount(String userId, String userName, String userIcon, String userGender) {
		account = null == userId ? null : new String[] { userId, userName, userIcon, userGender };
	}
}
