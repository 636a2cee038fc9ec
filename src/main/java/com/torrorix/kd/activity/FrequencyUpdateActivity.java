package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

/**
 * 高级设置：修改生成遥控器的频率，以 "_frequency" 返回
 */
public class FrequencyUpdateActivity extends BaseActivity implements View.OnClickListener {
	private EditText frequencyEt = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		setContentView(R.layout.activity_frequencyupdate);
		((TextView) findViewById(R.id.edit_title_tv)).setText(R.string.edit_frequency_title);
		frequencyEt = (EditText) findViewById(R.id.edit_value_et);
		frequencyEt.setText(String.format(Locale.US, "%.2f", getIntent().getFloatExtra("_frequency", 0f)));
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.edit_save_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			onBackPressed();
			break;
		case R.id.edit_save_btn:
			try {
				setResult(RESULT_OK, intent.putExtra("_frequency", Float.parseFloat(frequencyEt.getText().toString())));
			} catch (NumberFormatException e) {
				ToastUtil.showToast(this, getString(R.string.edit_frequency_invalid));
				return;
			}
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		default:
			break;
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
