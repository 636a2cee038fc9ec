/*
 * Builds a loading dialog from the loading layout. The private constructor forces callers through
 * create(), which requests the no-title feature before setting content, as Dialog requires.
 */
package com.torrorix.kd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.torrorix.en.kd.R;

/**
 * 加载中对话框：转圈和 "Loading…" 文字。
 */
public class LoadingDialog extends Dialog {

	private LoadingDialog(Context context) {
		super(context);
	}

	public static LoadingDialog create(Context context) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.view_dialog_loading);
		return dialog;
	}
}
