/*
 * Shows text cut to three lines with a trailing ellipsis, and registers itself as its own click
 * listener. Each click flips the expanded flag and switches between the three-line limit and no
 * limit.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 折叠为 3 行的文字，点击展开或收起。
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {
	private static final int COLLAPSED_LINES = 3;
	private boolean expanded = false;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(COLLAPSED_LINES);
		setEllipsize(TextUtils.TruncateAt.END);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		expanded = !expanded;
		// Ellipsize stays at END, but with no line limit nothing is cut.
		setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
	}
}
