/*
 * Lets the user change a frequency passed in as "_frequency" and returns the parsed value under
 * the same key with RESULT_OK.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torrorix.en.kd.R;
import com.torrorix.kd.util.ToastUtil;

import java.util.Locale;

/**
 * 高级设置：修改生成遥控器的频率，以 "_frequency" 返回
 */
public class FrequencyUpdateActivity extends ScreenActivity implements View.OnClickListener {
	private EditText frequencyEt = null;

	public FrequencyUpdateActivity() {
		super(R.layout.activity_frequencyupdate, R.string.edit_frequency_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		frequencyEt = (EditText) findViewById(R.id.edit_value_et);
		// Locale.US keeps a dot as the decimal separator, so Float.parseFloat can read the text
		// back. A missing extra shows 0.00.
		frequencyEt.setText(String.format(Locale.US, "%.2f", getIntent().getFloatExtra("_frequency", 0f)));
		findViewById(R.id.edit_save_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			// Text that does not parse sets no result and keeps the screen open with a toast.
			setResult(RESULT_OK, intent.putExtra("_frequency", Float.parseFloat(frequencyEt.getText().toString())));
		} catch (NumberFormatException e) {
			ToastUtil.showToast(this, getString(R.string.edit_frequency_invalid));
			return;
		}
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
