package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 固件升级：显示 KD 当前固件版本与最新版本
 */
public class FwUpdateActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		setContentView(R.layout.activity_fwupdate);
		((TextView) findViewById(R.id.edit_title_tv)).setText(R.string.edit_fw_title);
		((TextView) findViewById(R.id.edit_currentfir_tv)).setText(getIntent().getStringExtra("_currentfir"));
		((TextView) findViewById(R.id.edit_netfir_tv)).setText(getIntent().getStringExtra("_netfir"));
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
