/*
 * Shows the given text in a Toast of short duration.
 */
package com.torrorix.kd.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示短提示。
 */
public class ToastUtil {
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
