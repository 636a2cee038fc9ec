package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 编辑遥控器反馈评论，保存到 editPriValue.aspx (Field=Feedback)
 */
public class FeedbackNoteEditActivity extends BaseActivity implements View.OnClickListener {
	private EditText feedbackEt = null;
	private String feedback = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		setContentView(R.layout.activity_feedbacknoteedit);
		((TextView) findViewById(R.id.edit_title_tv)).setText(R.string.edit_feedback_title);
		((TextView) findViewById(R.id.edit_partno_tv)).setText(getIntent().getStringExtra("PartNo"));
		feedbackEt = (EditText) findViewById(R.id.edit_value_et);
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
			feedback = feedbackEt.getText().toString();
			new SaveTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * 提交反馈
	 */
	private class SaveTask extends LoadingTask {
		public SaveTask() {
			super(null);
		}

		@Override
		protected Integer loadData(Integer... params) {
			return PersonalNoteEditActivity.savePriValue(getIntent().getIntExtra("LoginUserIDServerTAG", -1),
					getIntent().getIntExtra("KeyID", 0), "Feedback", feedback) ? 1 : -1;
		}

		@Override
		protected void updateView(Integer result) {
			if (result == 1) {
				setResult(1);
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			} else {
				ToastUtil.showToast(FeedbackNoteEditActivity.this, getString(R.string.server_result_error));
			}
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
