/*
 * Lists the remote controls for one brand and opens the detail screen for the one tapped. The
 * brand id and name come from the launching intent; the id keys a BrandCache whose stored server
 * response is parsed at once if present, otherwise LoadRemoteControlsTask fetches it. The task
 * builds the request URL, parses the first "#|" section of the response into RemoteControl beans,
 * and saves the raw response to the cache. It then hands the result to the adapter in updateView.
 * Pull-to-refresh, and a detail screen that returns result code 1 with a positive return code,
 * both start a fresh load.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.adapter.RemoteControlAdapter;
import com.torrorix.kd.bean.RemoteControl;
import com.torrorix.kd.storage.BrandCache;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 获取遥控器列表
 */
public class ListRemoteControlsActivity extends BaseActivity 
	implements View.OnClickListener, AdapterView.OnItemClickListener { 
	
	public final static String BRAND_NAME = "brandname";
	public final static String BRAND_ID = "brandid";
	
	private int brandId;
	private String brandName;
	
	private CustomListView listView;	//listview
	
	private Intent intent = null;
	private ImageView backButton = null;	//返回按钮
	private TextView kindText = null;	//遥控器品牌名称
	
	private LoadingView loadingView;
	
	private RemoteControlAdapter adapter = null;	//adapter
	
	private ArrayList<RemoteControl> remoteList = null;	//遥控器列表（用来存加载的数据）
	/**
	 * Always passed as true to adapter.setData on both the cache path and the network path.
	 */
	private boolean keepSelection = true;
	
	private BrandCache brandCache = null;	//品牌缓存
	
	private LoadRemoteControlsTask loadTask = null;	//获取Remote异步任务
	
	private SettingsStore userPrefs = null;	//保存的用户信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listremotecontrol);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		initViews();
	}
	
	/**
	 * 初始化各组件
	 */
	private void initViews() {
		
		intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				brandId = bundle.getInt(BRAND_ID);
				brandName = bundle.getString(BRAND_NAME);
				// The cache exists only when the intent carried extras, so without them neither
				// the cache read nor the first load below runs.
				brandCache = new BrandCache(getApplicationContext(), String.valueOf(brandId));
			}
		}
		
		userPrefs = new SettingsStore(getApplicationContext(), "torrorix_kdcn_saveUser");
		
		adapter = new RemoteControlAdapter(getApplicationContext());
		backButton = (ImageView) findViewById(R.id.backid);
		kindText = (TextView) findViewById(R.id.kind_tv);
		listView = (CustomListView) findViewById(R.id.listview);
		loadingView = (LoadingView) findViewById(R.id.loading);
		
		// Appending an empty string turns a missing name into the text "null" instead of passing
		// null to setText.
		kindText.setText(brandName + "");
		listView.setCanLoadMore(false);
		backButton.setOnClickListener(this);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadTask = new LoadRemoteControlsTask(loadingView);
				loadTask.execute(0);
			}
		});
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		if (helper != null) {
			// Registration here is paired with removeActivity in onDestroy.
			helper.addActivity(this);
		}
		
		if (brandCache != null) {
			String brandData = brandCache.getData();
			// Cached data counts as usable only if it has the "#|" section separator; an empty
			// string or a response lacking it triggers a network load instead.
			if (!brandData.equals("") && brandData.contains("#|")) {		//有缓存数据
				String remoteData = StringUtil.split(brandData, "#|")[0];	//遥控器数据
				remoteList = parseRemoteControls(remoteData.split("#"));
				adapter.setData(remoteList, keepSelection);
			} else {	//没有缓存数据，则开启线程，获取数据
				loadTask = new LoadRemoteControlsTask(loadingView);
				loadTask.execute(0);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backid:
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				break;

			default:
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter != null) {
			Bundle bundle = new Bundle();
			// The adapter index is taken as position minus one, so the first adapter row is
			// expected at list position 1.
			bundle.putSerializable("rcontrolbeantag", (RemoteControl)adapter.getItem(position-1));
			// The launching intent is reused, so its brand extras travel to the detail screen
			// along with the merged bundle.
			if (intent == null) {
				intent = new Intent();
			}
			intent.setClass(ListRemoteControlsActivity.this, RemoteControlDetailActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}
	
	/**
	 * 解析遥控器列表
	 * @param valuesArray	遥控器数据 数组
	 * @return	
	 */
	private ArrayList<RemoteControl> parseRemoteControls(String[] valuesArray) {
		ArrayList<RemoteControl> list = new ArrayList<RemoteControl>();
		
		for (int i = 0; i < valuesArray.length; i++) {
			RemoteControl bean = new RemoteControl();
			
			//要加一个空格，不然最后一个为空的元素会被去掉
			String[] infos = (valuesArray[i]+" ").split(",");
			// Records with fewer than three fields, or whose first field is not an integer, are
			// skipped rather than added.
			if (infos.length >= 3) {	//至少要3个参数
				
				try {
					bean.setKeyId(Integer.parseInt(infos[0]));
				} catch (Exception e) {
					continue;
				}
				
				bean.setPartNo(infos[1]);
				bean.setKdVersionType(infos[2]);
				
				if (infos.length >= 4) {
					bean.setFccId(infos[3]);
				}
				
				if (infos.length >= 5) {
					bean.setFrequency(infos[4]);
				}

				// Fields 5 to 8 are set together only when all four are present.
				if (infos.length >= 9) {
					bean.setCodeHelp(infos[5]);
					bean.setKeyUpTime(infos[6]);
					bean.setCustomizePartNo(infos[7]);
					bean.setKdRcType2(infos[8]);
				}

				if (infos.length >= 10) {
					bean.setDisplayFlag(infos[9]);
				}
				
				if (infos.length >= 11) {
					bean.setSelect(infos[10].trim());
				}
				
				if (infos.length >= 12) {
					bean.setSharedUserId(infos[11]);
				}
				
				if (infos.length >= 13) {
					bean.setRegisterTime(infos[12]);
				}
				
				list.add(bean);
			}
		}
		return list;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:	//RemoteControlDetailActivity
				switch (resultCode) {
					case 1:
						//重新加载云端数据
						if (data.getIntExtra(PersonalNoteEditActivity.RETURN_CODE_KEY, 0) > 0) {
							if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
								loadTask.cancel(true);
							}
							loadTask = new LoadRemoteControlsTask(loadingView);
							loadTask.execute(0);
						}
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (helper != null) {
			helper.removeActivity(this);
		}
		// Cancels a load still running when the screen closes, so it does not go on to update this
		// activity's views.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
	}
	
	/*
	 * 从云端加载遥控器数据
	 * param1：用于loadingView的显示与隐藏
	 * param2：int型，用不到
	 * param3：返回结果，int型，1：成功；-1：失败
	 */
	private class LoadRemoteControlsTask extends LoadingTask {

		public LoadRemoteControlsTask(LoadingView loadingView) {
			super(loadingView);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			int result = -1;
			
			String data = "";
			String url = "";
			// UserID is added only when login name and password are both stored and the server
			// user tag is positive; otherwise only brandid is sent.
			if (userPrefs.getLoginName() != null && userPrefs.getLoginPwd() != null) {
				if (userPrefs.getLoginUserIdServerTag() > 0) {
					url = AppConstants.SERVER_URL + "keypage.aspx?brandid="+brandId+"&UserID="+userPrefs.getLoginUserIdServerTag();
				} else {
					url = AppConstants.SERVER_URL + "keypage.aspx?brandid="+brandId;
				}
			} else {
				url = AppConstants.SERVER_URL + "keypage.aspx?brandid="+brandId;
			}
			
			try {
				data = HttpUtils.get(url);
				// Success needs a non-empty response containing "#"; then the first section is
				// split on "#" into records, and the whole raw response is cached so the next
				// visit can skip the network.
				if (data != null && !data.equals("") && data.contains("#")) {
					String[] array = StringUtil.split(data, "#|");
					if (array != null && array.length > 0) {
						remoteList = parseRemoteControls(array[0].split("#"));
						brandCache.saveData(data);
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
			if (listView != null) {
				// The refresh header is reset whether or not the load succeeded.
				listView.onRefreshComplete();
			}
			if (result == 1) {	//数据解析成功，更新列表
				if (adapter != null) {
					adapter.setData(remoteList, keepSelection);
				}
			} else {	//解析失败
				System.out.println("遥控器数据解析失败");
			}
		}
	}
	
}
