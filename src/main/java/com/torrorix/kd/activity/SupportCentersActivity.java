/*
 * A screen with only a title, built from the shared title-only layout and the support centers
 * title string.
 */
package com.torrorix.kd.activity;

import com.torrorix.en.kd.R;

/**
 * 支持中心（发现页）：只有标题，工程里没有它要列出的内容。
 */
public class SupportCentersActivity extends ScreenActivity {

	public SupportCentersActivity() {
		super(R.layout.activity_titleonly, R.string.screen_support_centers);
	}
}
