/*
 * Tints one activity's status bar with a color resource. This happens only after
 * setStatusBarEnabled(true) has been called and only on API 21 or later; in every other case
 * setStatusBarColor does nothing.
 */
package com.torrorix.kd.activity;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 设置状态栏颜色（API 21 及以上）。
 */
public class StatusBarHelper {
	private Activity activity;
	private boolean enabled = false;

	public StatusBarHelper(Activity activity) {
		this.activity = activity;
	}

	public void setStatusBarEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setStatusBarColor(int colorRes) {
		if (enabled && Build.VERSION.SDK_INT >= 21) {
			Window window = activity.getWindow();
			// The window must draw system bar backgrounds, or the color set on the next line would
			// not show.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(colorRes));
		}
	}
}
