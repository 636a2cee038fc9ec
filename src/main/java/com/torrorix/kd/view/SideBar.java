/*
 * Draws 27 index labels, A to Z then #, in equal horizontal bands down its height. A touch's y
 * maps to a band, and each change of band is reported once to the listener and shown in the
 * optional TextView. When the touch ends or is cancelled, the selection resets and that TextView
 * is hidden.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧字母索引栏：A-Z 和 #，触摸到的字母回调给监听并显示在 setTextView 给的 TextView 中。
 */
public class SideBar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
			"Z", "#" };
	private OnTouchingLetterChangedListener listener;
	private TextView textView;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index of the last reported band, or -1 when no touch is active. Staying inside one band
	 * therefore reports nothing new.
	 */
	private int choose = -1;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a height of 540 gives h = 20, so label i has its baseline at 20 * (i + 1) -
		// 5: "A" at 15 and "#" at 535.
		float h = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			// Centres each label horizontally by its measured width.
			float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
			canvas.drawText(LETTERS[i], x, h * (i + 1) - h / 4, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For example, a height of 540 and y = 70 give 70 / 540 * 27 = 3.5, which truncates to 3,
		// "D". A drag beyond the bottom gives 27 or more and is skipped by the range check below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			if (null != textView) {
				textView.setVisibility(INVISIBLE);
			}
			break;
		default:
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (null != listener) {
					listener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (null != textView) {
					textView.setText(LETTERS[index]);
					textView.setVisibility(VISIBLE);
				}
			}
			break;
		}
		// Returns true for every event, so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}
}
