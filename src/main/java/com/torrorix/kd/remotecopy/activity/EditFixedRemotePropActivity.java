/*
 * Shows four rows, one per learned fixed-code button, each read as a record from an Intent
 * byte-array extra. Each row prints the record's frequency and chip type, or a not-learned text
 * when the extra is absent. The three arrays are parallel, index i giving the extra key, the label
 * and the row view, so they must keep the same length and order. Subclasses change the title
 * through the protected constructor and the row text through describe.
 */
package com.torrorix.kd.remotecopy.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.ScreenActivity;
import com.torrorix.kd.util.StringUtil;

import java.util.Locale;

/**
 * 遥控器复制：显示学习到的固定码按键(解锁、上锁、后备箱、紧急)的频率与芯片
 */
public class EditFixedRemotePropActivity extends ScreenActivity {
	/**
	 * These extra keys must match the ones the sending screen puts into the Intent.
	 */
	private static final String[] KEYS = {"_KLQUnLock", "_KLQLock", "_KLQTrunk", "_KLQKLQPanic"};
	private static final int[] NAMES = {R.string.edit_key_unlock, R.string.edit_key_lock, R.string.edit_key_trunk, R.string.edit_key_panic};
	private static final int[] ROWS = {R.id.edit_unlock_tv, R.id.edit_lock_tv, R.id.edit_trunk_tv, R.id.edit_panic_tv};

	public EditFixedRemotePropActivity() {
		this(R.string.edit_fixed_title);
	}

	protected EditFixedRemotePropActivity(int titleRes) {
		super(R.layout.activity_editremoteprop, titleRes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 每个按键一行，未学习的为 null
		for (int i = 0; i < KEYS.length; i++) {
			// getByteArrayExtra returns null when the extra is absent, which selects the
			// not-learned text.
			byte[] rec = getIntent().getByteArrayExtra(KEYS[i]);
			((TextView) findViewById(ROWS[i])).setText(getString(NAMES[i]) + ": "
					+ (null != rec ? describe(rec) : getString(R.string.edit_not_learned)));
		}
	}

	/**
	 * 一个 128 字节记录的描述：频率(字节0起的 float)与芯片(字节6)
	 */
	protected String describe(byte[] rec) {
		// Locale.US keeps the decimal point a dot whatever the device language, so 433.92 shows as
		// "433.92 MHz  " followed by the chip name. The record needs at least 7 bytes.
		return String.format(Locale.US, "%.2f MHz  ", StringUtil.bytesToFloat(rec, 0)) + chipName(rec[6]);
	}

	private static String chipName(byte chip) {
		// Only the listed byte-6 codes have names; any other value shows ERROR.
		switch (chip) {
		case 0x00:
			return "NC_FORMAT";
		case 0x01:
			return "XX226X";
		case 0x02:
			return "XX1527";
		case 0x03:
			return "HT6P20X";
		case 0x10:
			return "UNDEF";
		// The cast is needed because 0x80 does not fit a signed byte; as a byte it is -128.
		case (byte) 0x80:
			return "HCS30X";
		case (byte) 0x81:
			return "HCS361";
		case (byte) 0x82:
			return "HCS362";
		case (byte) 0x83:
			return "HCSxxx";
		default:
			return "ERROR";
		}
	}
}
