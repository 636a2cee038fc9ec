/*
 * Shows the KD's current and newest firmware versions, taken as strings from the extras
 * "_currentfir" and "_netfir"; a missing extra leaves that view empty.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torrorix.en.kd.R;

/**
 * 固件升级：显示 KD 当前固件版本与最新版本
 */
public class FwUpdateActivity extends ScreenActivity {

	public FwUpdateActivity() {
		super(R.layout.activity_fwupdate, R.string.edit_fw_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.edit_currentfir_tv)).setText(getIntent().getStringExtra("_currentfir"));
		((TextView) findViewById(R.id.edit_netfir_tv)).setText(getIntent().getStringExtra("_netfir"));
	}
}
