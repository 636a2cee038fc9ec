/*
 * Shows the same rows as the fixed-code screen under its own title. Each learned record also gets
 * its chip ID in hex, read from bytes 19 down to 16.
 */
package com.torrorix.kd.remotecopy.activity;

import com.torrorix.en.kd.R;

/**
 * 遥控器复制：HCS 滚码按键，另显示芯片 ID(字节19..16)
 */
public class EditHCSRemotePropActivity extends EditFixedRemotePropActivity {

	public EditHCSRemotePropActivity() {
		super(R.string.edit_hcs_title);
	}

	@Override
	protected String describe(byte[] rec) {
		return super.describe(rec) + "  " + getString(R.string.edit_chip_id)
				+ String.format(" %02X%02X%02X%02X", rec[19], rec[18], rec[17], rec[16]);
	}
}
