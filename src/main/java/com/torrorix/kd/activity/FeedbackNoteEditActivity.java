/*
 * Lets the user type new feedback for a remote and saves it through
 * PersonalNoteEditActivity.SaveTask with the field "Feedback". On success the task sets result
 * code 1 and closes the screen, which makes the feedback display reload. Passing a null result
 * Intent returns no extras.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrorix.en.kd.R;

/**
 * 编辑遥控器反馈评论，保存到 editPriValue.aspx (Field=Feedback)
 */
public class FeedbackNoteEditActivity extends ScreenActivity implements View.OnClickListener {
	private EditText feedbackEt = null;

	public FeedbackNoteEditActivity() {
		super(R.layout.activity_feedbacknoteedit, R.string.edit_feedback_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.edit_partno_tv)).setText(getIntent().getStringExtra("PartNo"));
		feedbackEt = (EditText) findViewById(R.id.edit_value_et);
		findViewById(R.id.edit_save_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		new PersonalNoteEditActivity.SaveTask(this, "Feedback", feedbackEt.getText().toString(), null).execute(0);
	}
}
