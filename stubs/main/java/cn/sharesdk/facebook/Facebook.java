/** Stand-in for ShareSDK's Facebook sign-in platform (signs in like every Platform stand-in). */
package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {
	public Facebook(Context context) {
		super(context);
	}
}
