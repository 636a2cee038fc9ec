/*
 * Edits one private value of a remote. editFlag 2, 3 or 4 picks the field name, the title and the
 * current value from the PrivateNoteBean extra. Saving posts UserID, KeyID, field and value to
 * editPriValue.aspx through SaveTask, which the feedback editor also uses. If the server answers
 * "0" before "#|", the task sets result code 1 with the shared intent carrying returnCode and
 * closes the screen. Otherwise it shows a toast and the screen stays open.
 */
package com.torrorix.kd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.bean.PrivateNoteBean;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 编辑个性笔记(editFlag 2)、备注(3)、零售价(4)，保存到 editPriValue.aspx
 */
public class PersonalNoteEditActivity extends ScreenActivity implements View.OnClickListener {
	/**
	 * Extra in the returned Intent: 1 when a non-empty value was saved, 2 when an empty value was
	 * saved.
	 */
	public static final String RETURN_CODE_KEY = "returnCode";
	// editFlag 2, 3, 4 对应的字段与标题
	private static final String[] FIELDS = {"PersonalNote", "NoteContent", "Price"};
	/**
	 * Indexed by editFlag - 2, like FIELDS, so editFlag must be 2, 3 or 4; for example, 3 selects
	 * NoteContent and its title.
	 */
	private static final int[] TITLES = {R.string.edit_personal_note, R.string.edit_note_content, R.string.edit_retail_price};

	private EditText valueEt = null;
	private int editFlag;

	public PersonalNoteEditActivity() {
		super(R.layout.activity_personalnoteedit, R.string.edit_personal_note);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 2, the personal note, when the extra is absent.
		editFlag = getIntent().getIntExtra("editFlag", 2);
		// The bean must be present. The getter for the chosen flag supplies the starting text, and
		// any flag other than 2 or 3 reads the price.
		PrivateNoteBean bean = (PrivateNoteBean) getIntent().getSerializableExtra("rcontrolprivaluetag");
		String current = editFlag == 2 ? bean.getPersonalNote()
				: editFlag == 3 ? bean.getNoteContent() : bean.getPrice();
		((TextView) findViewById(R.id.title_tv)).setText(TITLES[editFlag - 2]);
		valueEt = (EditText) findViewById(R.id.edit_value_et);
		valueEt.setText(" ".equals(current) ? "" : current); // 空白 " " 显示为空
		findViewById(R.id.edit_save_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String value = valueEt.getText().toString();
		// Only the price may not be blank; the notes can be cleared.
		if (editFlag == 4 && value.trim().equals("")) {
			ToastUtil.showToast(this, getString(R.string.edit_price_empty));
			return;
		}
		// returnCode 2 marks only an exactly empty value; text made only of spaces still counts as
		// 1.
		intent.putExtra(RETURN_CODE_KEY, value.equals("") ? 2 : 1);
		new SaveTask(this, FIELDS[editFlag - 2], value, intent).execute(0);
	}

	/**
	 * 提交一个字段到 editPriValue.aspx(反馈编辑也用)，服务器返回 "0#|" 为成功；成功后以 result 返回
	 */
	static class SaveTask extends LoadingTask {
		/**
		 * Its Intent supplies UserID and KeyID, and it is finished on success.
		 */
		private final Activity activity;
		private final String field;
		private final String value;
		/**
		 * Intent handed to setResult; the feedback editor passes null.
		 */
		private final Intent result;

		SaveTask(Activity activity, String field, String value, Intent result) {
			super(null);
			this.activity = activity;
			this.field = field;
			this.value = value;
			this.result = result;
		}

		@Override
		protected Integer loadData(Integer... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Missing extras become UserID -1 and KeyID 0.
			pairs.add(new BasicNameValuePair("UserID", String.valueOf(activity.getIntent().getIntExtra("LoginUserIDServerTAG", -1))));
			pairs.add(new BasicNameValuePair("KeyID", String.valueOf(activity.getIntent().getIntExtra("KeyID", 0))));
			pairs.add(new BasicNameValuePair("Field", field));
			pairs.add(new BasicNameValuePair("Value", value));
			String answer = HttpUtils.httpPost(AppConstants.SERVER_URL + "editPriValue.aspx", pairs);
			// Success needs an answer that contains "#|" and whose first part is exactly "0". For
			// example, "0#|" gives 1, while "1#|" or null gives -1.
			return null != answer && answer.contains("#|") && StringUtil.split(answer, "#|")[0].equals("0") ? 1 : -1;
		}

		@Override
		protected void updateView(Integer code) {
			if (code == 1) {
				// Result code 1 is the value the feedback display screen checks before it reloads.
				activity.setResult(1, result);
				activity.finish();
				activity.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			} else {
				ToastUtil.showToast(activity, activity.getString(R.string.server_result_error));
			}
		}
	}
}
