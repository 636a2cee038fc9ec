/** Stand-in for the Umeng community settings: the user name rules the app sets. */
package com.umeng.comm.core.beans;

public class CommConfig {
	private static final CommConfig config = new CommConfig();
	public CommUser.USERNAME_RULE mRule = null;
	public CommUser.USERNAME_LEN_RULE mUserNameLenRule = null;

	public static CommConfig getConfig() {
		return config;
	}
}
