/*
 * Static helpers with no shared state: literal-separator splitting, version-name lookup, a window
 * screenshot, and little-endian conversions between bytes and a float or an unsigned 16-bit value.
 */
package com.torrorix.kd.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Pattern;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 字符串、字节和截图工具。
 */
public class StringUtil {
	// 按字面分隔符拆分（"#|" 不是正则），去掉末尾的空串，至少返回一个元素
	public static String[] split(String s, String sep) {
		// For example, split("5,BMW#|", "#|") gives ["5,BMW"] because trailing empties are
		// dropped, while split("#|", "#|") leaves no parts and so falls back to [""].
		String[] parts = s.split(Pattern.quote(sep));
		return parts.length > 0 ? parts : new String[] { "" };
	}

	public static String getVersionName(Context context) {
		try {
			// Any failure, such as an unknown package name, gives "" rather than throwing.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	// 截取整个窗口
	public static Bitmap captureScreen(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	// offset 起 4 个字节，低字节在前的 float
	public static float bytesToFloat(byte[] b, int offset) {
		// Needs offset + 4 <= b.length, otherwise wrap throws IndexOutOfBoundsException.
		return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}

	public static byte[] floatToBytes(float f) {
		// The inverse of bytesToFloat, so bytesToFloat(floatToBytes(f), 0) returns f.
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array();
	}

	// 2 个字节，低字节在前，无符号
	public static int getPulseWidth(byte[] two) {
		// For example, {0x10, 0x27} gives 0x2710 = 10000. Masking keeps a negative byte such as
		// (byte) 0xFF at 255, so results stay in 0..65535.
		return (two[0] & 0xff) | (two[1] & 0xff) << 8;
	}
}
