/*
 * Shows the push message stored in SettingsStore, or the no-messages text when the stored string
 * is empty.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.storage.SettingsStore;

/**
 * 推送消息：显示保存的最新一条推送。
 */
public class PushMsgShowActivity extends ScreenActivity {

	public PushMsgShowActivity() {
		super(R.layout.activity_pushmsgshow, R.string.screen_messages);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String msg = new SettingsStore(this, "torrorix_kdcn_saveUser").getPushMsg();
		((TextView) findViewById(R.id.pushmsg_tv)).setText(
				msg.equals("") ? getString(R.string.screen_no_messages) : msg);
	}
}
