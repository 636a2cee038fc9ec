/*
 * Returns the Android API level of the running device.
 */
package com.torrorix.kd.util;

import android.os.Build;

/**
 * 设备信息。
 */
public class DeviceUtil {
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
