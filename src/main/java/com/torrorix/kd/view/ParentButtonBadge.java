/*
 * Builds a small red label that sits over the top-right corner of a target view and stays hidden
 * until show(). The constructor reparents the target: it takes the target's index and layout
 * params in its parent and gives them to a new FrameLayout, then the target fills that FrameLayout
 * and the badge is added above it.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 目标控件右上角的红色小角标（如 "New"）。目标在原位置被包进一个 FrameLayout，角标在其上层；开始时隐藏。
 */
public class ParentButtonBadge extends TextView {

	public ParentButtonBadge(Context context, View target) {
		super(context);
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setTextSize(10);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setVisibility(GONE);

		// 用同样的位置和布局参数换成 FrameLayout，目标填满它
		ViewGroup parent = (ViewGroup) target.getParent();
		// Keeping the index and params preserves the target's place and size among its siblings.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// Removal must come before re-adding, because addView throws IllegalStateException for a
		// view that still has a parent.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added last, so the badge draws on top of the target.
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
