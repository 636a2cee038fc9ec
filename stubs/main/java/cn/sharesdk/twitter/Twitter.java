/** Stand-in for ShareSDK's Twitter sign-in platform (signs in like every Platform stand-in). */
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {
	public Twitter(Context context) {
		super(context);
	}
}
