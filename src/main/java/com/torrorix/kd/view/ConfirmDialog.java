/*
 * Shows a dialog with three rows, and the constructor makes the dialog itself the click handler of
 * each row. onClick dismisses the dialog and then forwards the clicked row view to the listener
 * set by attach, which can tell the rows apart by the view's id. setColor tints the title
 * background.
 */
package com.torrorix.kd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.torrorix.en.kd.R;

/**
 * 生成对话框：读写器生成、仿真手机、高级设置三行；点击一行先关闭，再交给 attach 的监听。
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
	private View.OnClickListener listener;

	public ConfirmDialog(Context context) {
		super(context);
		// Must come before setContentView for the same reason as in any Dialog: features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_dialog_confirm);
		findViewById(R.id.wriedgeneration_rl).setOnClickListener(this);
		findViewById(R.id.analogphones_rl).setOnClickListener(this);
		findViewById(R.id.advancedsettings_rl).setOnClickListener(this);
	}

	public ConfirmDialog attach(View.OnClickListener listener) {
		this.listener = listener;
		return this;
	}

	// 蓝色：可以生成；灰色：需用电脑生成
	public ConfirmDialog setColor(int color) {
		// Works any time after construction, since the content view is set in the constructor.
		findViewById(R.id.view_confirm_title).setBackgroundColor(color);
		return this;
	}

	@Override
	public void onClick(View v) {
		// Without an attached listener, a click only closes the dialog.
		dismiss();
		if (null != listener) {
			listener.onClick(v);
		}
	}
}
