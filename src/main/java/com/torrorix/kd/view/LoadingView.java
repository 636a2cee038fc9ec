/*
 * Shows the loading string unless the layout already gave text, centres it, and starts GONE so it
 * takes no space until it is shown.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.torrorix.en.kd.R;

/**
 * 布局里的加载提示文字，开始时隐藏；LoadingTask 负责显示和隐藏。
 */
public class LoadingView extends TextView {

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText(R.string.view_loading);
		}
		setGravity(Gravity.CENTER);
		setVisibility(GONE);
	}
}
