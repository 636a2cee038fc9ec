package com.torrorix.kd.activity;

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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 编辑个性笔记(editFlag 2)、备注(3)、零售价(4)，保存到 editPriValue.aspx
 */
public class PersonalNoteEditActivity extends BaseActivity implements View.OnClickListener {
	public static final String RETURN_CODE_KEY = "returnCode";
	// editFlag 2, 3, 4 对应的字段与标题
	private static final String[] FIELDS = {"PersonalNote", "NoteContent", "Price"};
	private static final int[] TITLES = {R.string.edit_personal_note, R.string.edit_note_content, R.string.edit_retail_price};

	private EditText valueEt = null;
	private int editFlag;
	private int userTag;
	private int keyId;
	private String value = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		setContentView(R.layout.activity_personalnoteedit);
		editFlag = getIntent().getIntExtra("editFlag", 2);
		userTag = getIntent().getIntExtra("LoginUserIDServerTAG", -1);
		keyId = getIntent().getIntExtra("KeyID", 0);
		PrivateNoteBean bean = (PrivateNoteBean) getIntent().getSerializableExtra("rcontrolprivaluetag");
		String current = editFlag == 2 ? bean.getPersonalNote()
				: editFlag == 3 ? bean.getNoteContent() : bean.getPrice();
		((TextView) findViewById(R.id.edit_title_tv)).setText(TITLES[editFlag - 2]);
		valueEt = (EditText) findViewById(R.id.edit_value_et);
		valueEt.setText(" ".equals(current) ? "" : current); // 空白 " " 显示为空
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
			value = valueEt.getText().toString();
			if (editFlag == 4 && value.trim().equals("")) {
				ToastUtil.showToast(this, getString(R.string.edit_price_empty));
				return;
			}
			new SaveTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * 提交修改
	 */
	private class SaveTask extends LoadingTask {
		public SaveTask() {
			super(null);
		}

		@Override
		protected Integer loadData(Integer... params) {
			return savePriValue(userTag, keyId, FIELDS[editFlag - 2], value) ? 1 : -1;
		}

		@Override
		protected void updateView(Integer result) {
			if (result == 1) {
				intent.putExtra(RETURN_CODE_KEY, value.equals("") ? 2 : 1);
				setResult(1, intent);
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			} else {
				ToastUtil.showToast(PersonalNoteEditActivity.this, getString(R.string.server_result_error));
			}
		}
	}

	/**
	 * 提交一个字段到 editPriValue.aspx(反馈编辑也用)，服务器返回 "0#|" 为成功
	 */
	static boolean savePriValue(int userTag, int keyId, String field, String value) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("UserID", String.valueOf(userTag)));
		pairs.add(new BasicNameValuePair("KeyID", String.valueOf(keyId)));
		pairs.add(new BasicNameValuePair("Field", field));
		pairs.add(new BasicNameValuePair("Value", value));
		String answer = HttpUtils.httpPost(AppConstants.SERVER_URL + "editPriValue.aspx", pairs);
		return null != answer && answer.contains("#|") && StringUtil.split(answer, "#|")[0].equals("0");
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
