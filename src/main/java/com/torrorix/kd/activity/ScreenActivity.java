/*
 * Common frame for the screens. Each subclass passes its layout and title resources to the
 * constructor, and onCreate styles the status bar, sets the layout, fills the title and wires the
 * back button. The class also provides the push-animation open helper, the shared parser for
 * server records and the MobclickAgent session calls.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 界面的公共框架：布局、状态栏、标题栏（返回键 + 标题）、友盟统计。
 */
public abstract class ScreenActivity extends BaseActivity {

	private final int layoutRes;
	private final int titleRes;

	protected ScreenActivity(int layoutRes, int titleRes) {
		this.layoutRes = layoutRes;
		this.titleRes = titleRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		// Must run before any findViewById; every layout must contain title_tv and backid.
		setContentView(layoutRes);
		((TextView) findViewById(R.id.title_tv)).setText(titleRes);
		// The title-bar back button goes through onBackPressed, so a subclass override such as
		// stopping detection also runs.
		findViewById(R.id.backid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/** 以 push 动画打开下一个界面 */
	void open(Intent target) {
		startActivity(target);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	/** 服务器数据的记录："...#|" 之前的部分，按 "#" 分开 */
	static String[] records(String data) {
		// For example, "1,A#2,B#|extra" gives ["1,A", "2,B"].
		return StringUtil.split(data, "#|")[0].split("#");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen with the reverse animation instead of the default transition.
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
