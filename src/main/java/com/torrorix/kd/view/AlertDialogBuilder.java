/*
 * Wraps one Dialog built from the alert layout. init() must be called first, because every setter
 * and show, dismiss and isShowing use the fields it fills and would otherwise throw
 * NullPointerException. Setters return this so calls can be chained. setButton makes a button
 * visible, and its click dismisses the dialog before it runs the caller's listener.
 */
package com.torrorix.kd.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torrorix.en.kd.R;

/**
 * 提示对话框：标题、内容和最多两个按钮；按钮点击先关闭对话框再回调。
 */
public class AlertDialogBuilder {
	private Context context;
	private Dialog dialog;
	private TextView titleTv;
	private TextView msgTv;
	private Button positiveBtn;
	private Button negativeBtn;

	public AlertDialogBuilder(Context context) {
		this.context = context;
	}

	public AlertDialogBuilder init() {
		// Inflated without a parent, because the Dialog window becomes its container through
		// setContentView.
		View view = LayoutInflater.from(context).inflate(R.layout.view_dialog_alert, null);
		titleTv = (TextView) view.findViewById(R.id.view_alert_title);
		msgTv = (TextView) view.findViewById(R.id.view_alert_msg);
		positiveBtn = (Button) view.findViewById(R.id.view_alert_positive);
		negativeBtn = (Button) view.findViewById(R.id.view_alert_negative);
		dialog = new Dialog(context);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws AndroidRuntimeException.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		return this;
	}

	// "" 隐藏标题
	public AlertDialogBuilder setTitle(String title) {
		titleTv.setText(title);
		// Any other value, including null, keeps the title visible.
		titleTv.setVisibility("".equals(title) ? View.GONE : View.VISIBLE);
		return this;
	}

	public AlertDialogBuilder setMessage(String msg) {
		msgTv.setText(msg);
		return this;
	}

	/**
	 * With false, the back key no longer closes the dialog, so only a button or dismiss() does.
	 */
	public AlertDialogBuilder setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public AlertDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
		setButton(positiveBtn, text, listener);
		return this;
	}

	public AlertDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
		setButton(negativeBtn, text, listener);
		return this;
	}

	/**
	 * Calling a setter again replaces both the text and the listener. A null listener still gives
	 * a button that only closes the dialog.
	 */
	private void setButton(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes first, so the dialog is already closing even if the listener
				// opens another dialog or throws.
				dialog.dismiss();
				if (null != listener) {
					listener.onClick(v);
				}
			}
		});
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
