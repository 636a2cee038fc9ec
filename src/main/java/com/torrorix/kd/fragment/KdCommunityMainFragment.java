package com.torrorix.kd.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorix.en.kd.R;
import com.umeng.analytics.MobclickAgent;

/**
 * The community tab: the community service is a stand-in, so the tab shows its plain page.
 */
public class KdCommunityMainFragment extends Fragment {
	// 社区只有这一页
	public void setTabType(int tabType) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_kdcommunity, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("KdCommunityMainFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("KdCommunityMainFragment");
	}
}
