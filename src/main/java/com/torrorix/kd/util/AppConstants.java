package com.torrorix.kd.util;

import android.os.Environment;

/**
 * 服务器地址和本地目录。
 */
public class AppConstants {
	// 服务器地址，以 "/" 结尾；可用系统属性 kd.server 指定
	public static final String SERVER_URL = System.getProperty("kd.server", "http://203.0.113.10/mobileKD/");
	// 下载的编码数据目录
	public static final String ENCODE_DATA_DIR = Environment.getExternalStorageDirectory() + "/KeyDiyEntry/codeData";
}
