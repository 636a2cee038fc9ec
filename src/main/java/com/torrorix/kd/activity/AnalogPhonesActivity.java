/*
 * A screen with only the shared title bar, shown on the title-only layout.
 */
package com.torrorix.kd.activity;

import com.torrorix.en.kd.R;

/**
 * 仿真手机
 */
public class AnalogPhonesActivity extends ScreenActivity {

	public AnalogPhonesActivity() {
		super(R.layout.activity_titleonly, R.string.edit_analog_title);
	}
}
