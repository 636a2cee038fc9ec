/** Stand-in for the Umeng community SDK factory: the app only initialises it. */
package com.umeng.comm.core.impl;

import android.content.Context;

public class CommunityFactory {
	private static final CommunitySDK sdk = new CommunitySDK();

	public static CommunitySDK getCommSDK(Context context) {
		return sdk;
	}

	public static class CommunitySDK {
		public void initSDK(Context context) {
		}
	}
}
