/*
 * Shows two rows that open the offline download screen and the history update screen, each with
 * the push transition. A badge on the first row reflects MApplication's update flag. onResume and
 * onHiddenChanged both recompute that badge, which covers both ways the page can come back into
 * view.
 */
package com.torrorix.kd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.DownloadAllRCDataActivity;
import com.torrorix.kd.activity.HistoryDataUpdateActivity;
import com.torrorix.kd.application.MApplication;
import com.torrorix.kd.view.ParentButtonBadge;
import com.umeng.analytics.MobclickAgent;

public class UpdateDataFragment extends Fragment implements View.OnClickListener {
	private View mView;
	private Intent intent = null;

	private RelativeLayout offlineDownLayout = null;
	private RelativeLayout lastHistoryLayout = null;
	/**
	 * Set in initViews; the hooks below read isUpdateAvailable() from it and skip the badge update
	 * while it is null.
	 */
	private MApplication app = null;
	private ParentButtonBadge badgeView = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_updatedata, container, false);
		}
		initViews();

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initViews() {
		intent = new Intent();
		// The cast throws ClassCastException unless the application object is an MApplication.
		app = (MApplication) getActivity().getApplication();
		offlineDownLayout = (RelativeLayout) mView.findViewById(R.id.offlinedown_ll);
		lastHistoryLayout = (RelativeLayout) mView.findViewById(R.id.lasthistory_ll);

		offlineDownLayout.setOnClickListener(this);
		lastHistoryLayout.setOnClickListener(this);
		// The badge is attached to the offline download row, and its visibility follows
		// app.isUpdateAvailable().
		badgeView = new ParentButtonBadge(getActivity(), offlineDownLayout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.offlinedown_ll:
			// Starts the screen from the host activity, then applies the push-in/push-out
			// transition to it.
			intent.setClass(getActivity(), DownloadAllRCDataActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in,
					R.anim.push_out);
			break;
		case R.id.lasthistory_ll:
			intent.setClass(getActivity(), HistoryDataUpdateActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in,
					R.anim.push_out);
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Showing a fragment through a FragmentTransaction does not call onResume, so the badge is
		// refreshed here too when the fragment becomes visible; hiding leaves it unchanged.
		if (!hidden) {
			if (app != null) {
				if (app.isUpdateAvailable()) {
					if (badgeView != null) {
						badgeView.setText("New");
						badgeView.show();
					}
				} else {
					if (badgeView != null) {
						badgeView.hide();
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking starts here and ends in onPause under the same name.
		MobclickAgent.onPageStart("UpdateDataFragment");

		// The badge shows "New" while isUpdateAvailable() is true and is hidden otherwise.
		if (app != null) {
			if (app.isUpdateAvailable()) {
				if (badgeView != null) {
					badgeView.setText("New");
					badgeView.show();
				}
			} else {
				if (badgeView != null) {
					badgeView.hide();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UpdateDataFragment"); 
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
