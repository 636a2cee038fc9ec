/*
 * Shows a screen with a single share button; tapping it opens the OnekeyShare dialog. The dialog
 * is filled with the app name as title, a share message and a link, all read from string resources
 * at the moment of the tap.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.torrorix.en.kd.R;

/**
 * 分享应用：一个分享按钮（标题、文字、链接）。
 */
public class ShareAppActivity extends ScreenActivity {

	public ShareAppActivity() {
		super(R.layout.activity_shareapp, R.string.screen_share);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnekeyShare oks = new OnekeyShare();
				oks.setTitle(getString(R.string.app_name));
				oks.setText(getString(R.string.share_msg));
				oks.setUrl(getString(R.string.share_url));
				// The activity itself is passed as the context that the share dialog is shown
				// over.
				oks.show(ShareAppActivity.this);
			}
		});
	}
}
