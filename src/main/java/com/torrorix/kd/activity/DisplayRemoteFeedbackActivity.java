/*
 * Shows one remote's feedback text and lets the user edit it. onCreate copies the nick, part
 * number and upload time from the launching Intent into the views and starts FeedbackTask. That
 * task fetches the private values for the user and KeyID and keeps the seventh comma field. The
 * edit button passes all extras to FeedbackNoteEditActivity with request code 1. When that screen
 * returns result code 1, the task runs again and shows the saved text.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtil;

/**
 * 显示用户对遥控器的反馈评论(getPriValue.aspx 第7个字段)，可进入编辑
 */
public class DisplayRemoteFeedbackActivity extends ScreenActivity implements View.OnClickListener {
	private TextView feedbackTv = null;
	/**
	 * Set by FeedbackTask.loadData and shown by updateView.
	 */
	private String feedback = "";

	public DisplayRemoteFeedbackActivity() {
		super(R.layout.activity_displayremotefeedback, R.string.edit_feedback_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.edit_nick_tv)).setText(getIntent().getStringExtra("UserNick"));
		((TextView) findViewById(R.id.edit_partno_tv)).setText(getIntent().getStringExtra("PartNo"));
		((TextView) findViewById(R.id.edit_time_tv)).setText(getIntent().getStringExtra("keyUpTime"));
		feedbackTv = (TextView) findViewById(R.id.edit_feedback_tv);
		findViewById(R.id.edit_edit_btn).setOnClickListener(this);
		new FeedbackTask().execute(0);
	}

	@Override
	public void onClick(View v) {
		Intent editIntent = new Intent(this, FeedbackNoteEditActivity.class);
		// Passing every extra on keeps LoginUserIDServerTAG and KeyID available for the edit
		// screen's save request.
		editIntent.putExtras(getIntent().getExtras());
		startActivityForResult(editIntent, 1);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1) { // 编辑已保存，重新读取
			new FeedbackTask().execute(0);
		}
	}

	/**
	 * 读取反馈评论
	 */
	private class FeedbackTask extends LoadingTask {
		public FeedbackTask() {
			super(null);
		}

		@Override
		protected Integer loadData(Integer... params) {
			// Missing extras send UserID -1 and KeyID 0.
			String result = HttpUtils.get(AppConstants.SERVER_URL + "getPriValue.aspx?UserID="
					+ getIntent().getIntExtra("LoginUserIDServerTAG", -1)
					+ "&KeyID=" + getIntent().getIntExtra("KeyID", 0));
			// A null response, or one without the "#|" marker, counts as a server error and is
			// shown as a toast.
			if (null == result || !result.contains("#|")) {
				return -1;
			}
			// Takes the part before "#|" and splits it by comma. With fewer than seven fields the
			// feedback is empty. A seventh field "Nice* thanks" is shown as "Nice, thanks".
			String[] fields = StringUtil.split(result, "#|")[0].split(",");
			// "*" 还原为 ","，"?" 还原为空格
			feedback = fields.length >= 7 ? fields[6].trim().replace("*", ",") : "";
			return 1;
		}

		@Override
		protected void updateView(Integer result) {
			if (result == 1) {
				feedbackTv.setText(feedback);
			} else {
				ToastUtil.showToast(DisplayRemoteFeedbackActivity.this, getString(R.string.server_error));
			}
		}
	}

}
