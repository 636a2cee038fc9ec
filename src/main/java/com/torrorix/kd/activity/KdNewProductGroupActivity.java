/*
 * New-products screen that shows only the shared title bar on the title-only layout.
 */
package com.torrorix.kd.activity;

import com.torrorix.en.kd.R;

/**
 * 新品（发现页）：只有标题，工程里没有它要列出的内容。
 */
public class KdNewProductGroupActivity extends ScreenActivity {

	public KdNewProductGroupActivity() {
		super(R.layout.activity_titleonly, R.string.screen_new_products);
	}
}
