package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 仿真手机
 */
public class AnalogPhonesActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		setContentView(R.layout.activity_analogphones);
		((TextView) findViewById(R.id.edit_title_tv)).setText(R.string.edit_analog_title);
		findViewById(R.id.backid).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backid) {
			onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
