/*
 * Video center screen with only the shared title bar on the title-only layout.
 */
package com.torrorix.kd.activity;

import com.torrorix.en.kd.R;

/**
 * 视频中心（发现页）：只有标题，工程里没有它要列出的内容。
 */
public class KdVideoCenterActivity extends ScreenActivity {

	public KdVideoCenterActivity() {
		super(R.layout.activity_titleonly, R.string.screen_video_center);
	}
}
