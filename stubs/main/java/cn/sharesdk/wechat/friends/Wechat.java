/** Stand-in for ShareSDK's Wechat sign-in platform (signs in like every Platform stand-in). */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public Wechat(Context context) {
		super(context);
	}
}
