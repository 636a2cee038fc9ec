/*
 * Adds a pull-to-refresh header as row 0 of a ListView and slides it using negative top padding.
 * onTouchEvent tracks a drag that begins at the top, pulls the header out by half the finger
 * travel, and on release past threshold enters the refreshing state and calls the listener. The
 * header stays open until the owner calls onRefreshComplete. While refreshing, drags neither move
 * the header nor start another refresh.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.en.kd.R;

/**
 * 带下拉刷新头的 ListView：头部占第 0 行，所以适配器的数据在 position - 1。
 * 在顶部下拉超过阈值后松手，调用 OnRefreshListener.onRefresh()；onRefreshComplete() 收起头部。
 */
public class CustomListView extends ListView {
	private TextView headerView;
	private int headerHeight;
	private int threshold;	// 头部拉出多少像素才刷新
	private float startY = -1;	// -1：不在顶部，不跟踪下拉
	private boolean refreshing = false;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 48 dp in pixels. At density 2.0 this is 96 px, so the finger must travel more than 192
		// px because only half of the travel counts.
		threshold = (int) (48 * getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setText(R.string.view_pull_refresh);
		// measure(0, 0) measures unconstrained in both directions, which gives the natural height
		// of the text line used to hide the header.
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		// 头部不可点击，点击回调只会收到数据行
		addHeaderView(headerView, null, false);
		// Starts hidden: padding of minus the header height pushes the header fully above the
		// list.
		onRefreshComplete();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	// 列表一次加载全部，没有"加载更多"
	public void setCanLoadMore(boolean canLoadMore) {
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerView.setPadding(0, -headerHeight, 0, 0);
		headerView.setText(R.string.view_pull_refresh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Tracks only when the header row is the first visible one, so a drag in the middle of
			// the list never pulls it.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture that scrolls back to the top partway through starts tracking from that
			// point.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0 && !refreshing) {
				// 手指移动距离的一半用来拉出头部
				int pulled = (int) (ev.getY() - startY) / 2;
				headerView.setPadding(0, Math.max(pulled, 0) - headerHeight, 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!refreshing) {
				// Uses the same halved distance as the move, and it must strictly exceed
				// threshold; otherwise the header snaps back hidden.
				if (startY >= 0 && (ev.getY() - startY) / 2 > threshold) {
					refreshing = true;
					headerView.setPadding(0, 0, 0, 0);
					headerView.setText(R.string.view_refreshing);
					if (null != refreshListener) {
						refreshListener.onRefresh();
					}
				} else {
					onRefreshComplete();
				}
			}
			// Reset so that the next gesture is judged on its own start position.
			startY = -1;
			break;
		}
		// Always passed on, so normal scrolling and item clicks still work during a pull.
		return super.onTouchEvent(ev);
	}
}
