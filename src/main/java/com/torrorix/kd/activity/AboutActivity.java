/*
 * Shows the about screen: ScreenActivity supplies the layout and title, and onCreate fills the
 * version TextView with "v" followed by the app's version name from StringUtil.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.util.StringUtil;

/**
 * 关于：应用名称和版本号（"v" + versionName）。
 */
public class AboutActivity extends ScreenActivity {

	public AboutActivity() {
		super(R.layout.activity_about, R.string.screen_about);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.version_tv)).setText("v" + StringUtil.getVersionName(this));
	}
}
