/*
 * Shows a list of brands, each tagged with an initial letter taken from its pinyin and sorted with
 * ItemComparator, with a side bar for jumping to a letter and a pull-to-refresh header in row 0.
 * initData first tries the brand text cached in SettingsStore. If there is none, it starts
 * BrandLoadTask, which fetches the same text from the server, parses it with parseBrands into the
 * shared brands list and caches it. Both paths sort brands and pass it to BrandAdapter. Tapping a
 * brand opens ListRemoteControlsActivity with its id and name, and the search row opens
 * SearchListRControlsActivity.
 */
package com.torrorix.kd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.adapter.BrandAdapter;
import com.torrorix.kd.activity.ListRemoteControlsActivity;
import com.torrorix.kd.activity.SearchListRControlsActivity;
import com.torrorix.kd.bean.KeyItem;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.ItemComparator;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.PinyinHelper;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.torrorix.kd.view.SideBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HomeControlFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private View mView;
	private static final String TAG = "HomeControlFragment";
	private Intent intent = null;

	private SideBar sideBar = null;
	private TextView dialogText = null;
	private BrandAdapter brandAdapter = null;
	private PinyinHelper pinyinHelper;
	private ItemComparator pinyinComparator;
	private CustomListView listView;
	private LoadingView loadingView;
	/**
	 * Filled by parseBrands from either the cache or BrandLoadTask.loadData, sorted in place, then
	 * handed to the adapter; it is null until one of those has run.
	 */
	private List<KeyItem> brands;
	private SettingsStore userPrefs = null;
	/**
	 * Passed to BrandAdapter.setData on every load; nothing in this class changes it from true.
	 */
	private boolean ascending = true;

	private LinearLayout searchLayout = null;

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
			// Inflated with no parent view, and kept so later onCreateView calls return the same
			// view.
			mView = inflater.inflate(R.layout.fragment_homecontrol, null);
		}
		initViews();
		initData();

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initViews() {
		intent = new Intent();
		userPrefs = new SettingsStore(getActivity(), "torrorix_kdcn_saveUser");
		listView = (CustomListView) mView.findViewById(R.id.listview);
		loadingView = (LoadingView) mView.findViewById(R.id.loading);
		searchLayout = (LinearLayout) mView.findViewById(R.id.search_rc_tv);
		sideBar = (SideBar) mView.findViewById(R.id.sidrbar);
		dialogText = (TextView) mView.findViewById(R.id.dialog);

		listView.setOnItemClickListener(this);

		searchLayout.setOnClickListener(this);
	}

	private void initData() {
		// Only pull-to-refresh is enabled; a refresh fetches the full list again through
		// BrandLoadTask rather than paging.
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new BrandLoadTask(loadingView).execute(0);
			}
		});

		brandAdapter = new BrandAdapter(getActivity());
		listView.setAdapter(brandAdapter);

		sideBar.setTextView(dialogText);

		pinyinHelper = PinyinHelper.getInstance();
		pinyinComparator = new ItemComparator();

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Looks up the section by the touched letter's first char. -1 means no brand has
				// that initial, and the list is left where it is. Row 0 is the refresh header.
				int position = brandAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position + 1);
				}
			}
		});
		
		// Use the cached brand list if present, otherwise load it from the server
		if (userPrefs != null) {
			String allBrandsdata = userPrefs.getAllCarBrandsData();
			// The cache counts only when it is non-empty and holds the "#|" marker. Only the first
			// piece from StringUtil.split on "#|" is used, and it is then split on "#" into rows,
			// e.g. "12,Name#13,Other" gives rows "12,Name" and "13,Other".
			if (!allBrandsdata.equals("") && allBrandsdata.contains("#|")) {
				String[] textsAfterSplit = StringUtil.split(allBrandsdata,
						"#|");
				String[] finalBrandsArray = textsAfterSplit[0].split("#");
				brands = parseBrands(finalBrandsArray);

				Collections.sort(brands, pinyinComparator);
				brandAdapter.setData(brands, ascending);
			} else {
				// With no usable cache, this fetches on AsyncTask's thread pool, while the refresh
				// listener above uses execute(0) with the default executor.
				new BrandLoadTask(loadingView).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, 0);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.search_rc_tv:
			intent = new Intent();
			intent.setClass(getActivity(), SearchListRControlsActivity.class);

			startActivity(intent);
			getActivity()
					.overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position counts the refresh header, so list row 1 maps to adapter item 0.
		if (brandAdapter.getCount() > 0) {
			Bundle bundle = new Bundle();
			
			bundle.putInt("brandid", ((KeyItem) brandAdapter
					.getItem(position - 1)).getId());
			bundle.putString("brandname", ((KeyItem) brandAdapter
					.getItem(position - 1)).getName());

			// The shared Intent keeps its extras between taps, but putExtras overwrites brandid
			// and brandname each time.
			intent.setClass(getActivity(), ListRemoteControlsActivity.class);
			intent.putExtras(bundle);

			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in,
					R.anim.push_out);
		}
	}

	/**
	 * Builds one KeyItem per row, where a row is "id,name", e.g. "12,Name" gives id 12 and name
	 * Name. A row whose id is not an integer is skipped. A row with fewer than two comma fields is
	 * still added, as a KeyItem with nothing set.
	 */
	private List<KeyItem> parseBrands(String[] rowArray) {
		List<KeyItem> list = new ArrayList<KeyItem>();

		for (int i = 0; i < rowArray.length; i++) {
			KeyItem item = new KeyItem();
			String[] subRowArray = rowArray[i].split(",");

			if (subRowArray.length >= 2) {
				try {
					item.setId(Integer.parseInt(subRowArray[0]));
				} catch (Exception e) {
					continue;
				}
				
				item.setName(subRowArray[1]);
				String pinyin = pinyinHelper.toPinyin(subRowArray[1]);
				// The initial is the first character of the name's pinyin, upper-cased; anything
				// outside A to Z, such as a digit, becomes "#".
				String sortString = pinyin.substring(0, 1).toUpperCase(
						Locale.getDefault());
				if (sortString.matches("[A-Z]")) {
					item.setInitial(sortString.toUpperCase(Locale.getDefault()));
				} else {
					item.setInitial("#");
				}
			}

			list.add(item);
		}

		return list;
	}

	/**
	 * Returns the index in brands, not the list row, of the first brand whose initial starts with
	 * firstLetter. It returns -1 when none matches or brands has not been loaded.
	 */
	public int getPositionForLetter(int firstLetter) {
		if (brands == null) {
			return -1;
		}

		for (int i = 0; i < brands.size(); i++) {
			String initial = brands.get(i).getInitial()
					.toUpperCase(Locale.getDefault());
			char firstChar = initial.charAt(0);
			if (firstChar == firstLetter) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fetches the brand list. loadData fills brands and returns 1 on success or -1
	 * otherwise, and updateView then sorts it and hands it to the adapter.
	 */
	private class BrandLoadTask extends LoadingTask {
		public BrandLoadTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			// Stays -1 on any exception, on an empty or "#"-free response, or when no rows come
			// out; only a parsed response sets it to 1.
			int result = -1;
			String url = AppConstants.SERVER_URL + "brandpage.aspx";

			try {
				String textAfterHttp = HttpUtils.get(url);

				// Checks only for "#", a looser test than the "#|" check that initData applies to
				// the cached copy.
				if (!textAfterHttp.equals("") && textAfterHttp.contains("#")) {
					String[] textsAfterSplit = StringUtil.split(textAfterHttp,"#|");
					String[] rows = textsAfterSplit[0].split("#");

					if (rows != null && rows.length > 0) {
						brands = parseBrands(rows);

						// The raw response is cached as it is, so the next initData can parse it
						// again without the network.
						userPrefs.setAllCarBrandsData(textAfterHttp);
						result = 1;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void updateView(Integer result) {
			super.updateView(result);

			// Closes the refresh header whatever the result; on failure the adapter keeps its
			// previous data.
			listView.onRefreshComplete();
			if (result == 1) {
				if (brands != null) {
					Collections.sort(brands, pinyinComparator);
					brandAdapter.setData(brands, ascending);
				}
			} else {
				Log.i(TAG, "解析失败");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HomeControlFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HomeControlFragment"); 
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
