/*
 * Settings screen whose language row opens LanguageChangeActivity, using the push animation from
 * ScreenActivity.open.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torrorix.en.kd.R;

/**
 * 通用设置：一行 "Language"，打开语言切换。
 */
public class GeneralSettingsActivity extends ScreenActivity {

	public GeneralSettingsActivity() {
		super(R.layout.activity_generalsettings, R.string.screen_settings);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the only row with a click handler set here.
		findViewById(R.id.language_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new Intent(GeneralSettingsActivity.this, LanguageChangeActivity.class));
			}
		});
	}
}
