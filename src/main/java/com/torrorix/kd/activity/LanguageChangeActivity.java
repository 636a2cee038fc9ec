/*
 * Shows a list of ten language names, marks the one matching the current system locale, and stores
 * a choice through SettingsStore. The list is built once in initViews: buildLanguageList turns the
 * three parallel arrays into maps, and LanguageAdapter renders those maps. Only the Simplified
 * Chinese and English rows save a locale and return to MainActivity; every other row only shows a
 * toast. Analytics sessions are opened and closed in onResume and onPause.
 */
package com.torrorix.kd.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 语言切换
 */
public class LanguageChangeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The three arrays are parallel, so index i in each must describe the same language;
	 * buildLanguageList and the click handler both index them by list position.
	 */
	private String[] languageNames = {"简体中文","繁體中文","English","Français","Deutsch","日本語","한국어","Español","Português","العربية"};
	
	private String[] languageCodes = {"zh_CN","zh_TW","en","fr","de","ja","ko","es","pt","ar"};
	
	private Locale[] locales = {Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE,
			Locale.ENGLISH, Locale.FRANCE, Locale.GERMANY, Locale.JAPAN, Locale.KOREA,
			new Locale("es"), new Locale("pt"), new Locale("ar")};
	
	private List<Map<String, String>> languageList = null;
	private Locale currentLocale = null;
	
	private LanguageAdapter adapter = null;
	private ListView listView = null;	//选择语言
	
	private SettingsStore userPrefs = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		setContentView(R.layout.activity_languagechange);
		initViews();
	}
	
	/**
	 * 初始化各组件
	 */
	private void initViews() {
		// Read once here, so the check mark reflects the locale at the time the screen opens, not
		// one chosen later.
		currentLocale = getResources().getConfiguration().locale;
		languageList = new ArrayList<Map<String,String>>();
		
		userPrefs = new SettingsStore(getApplicationContext(), "torrorix_kdcn_saveUser");
		
		adapter = new LanguageAdapter(getApplicationContext());
		listView = (ListView) findViewById(R.id.listView_language);
		
		findViewById(R.id.backid).setOnClickListener(this);
		
		// Must run before setItems below, because the adapter copies the list's current contents
		// rather than keeping a reference to it.
		buildLanguageList();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is Simplified Chinese and position 2 is English in the arrays above,
				// so only these two choices are stored.
				if (position == 0 || position == 2) {
					// 保存所选语言
					Locale locale = locales[position];
					if (userPrefs != null) {
						userPrefs.setLocale(getApplicationContext(), locale);
					}
					
					Intent intent = new Intent();
					intent.setClass(LanguageChangeActivity.this, MainActivity.class);
					// 清除掉 MainActivity 之上的所有 Activity
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					ToastUtil.showToast(LanguageChangeActivity.this, 
							"Coming soon!");
				}
			}
		});
		
		// The adapter gets its own list holding the same map objects, so later changes to
		// languageList show up only after another setItems call.
		adapter.setItems(languageList);
	}
	
	/**
	 * 构造选择语言的列表
	 */
	public void buildLanguageList() {
		// Clearing first lets the method be called again without doubling the rows.
		languageList.clear();
		Map<String, String> map;
		for (int i=0; i<languageNames.length; i++) {
			map = new HashMap<String, String>();
			map.put("name", languageNames[i]);
			map.put("enname", languageCodes[i]);
			// Either an exact locale match or a bare language code that equals the array entry's
			// full string counts. With a device locale of en_US, "en" equals Locale.ENGLISH's
			// "en", so English is marked; with fr_CA, "fr" does not equal "fr_FR", so no row is
			// marked.
			if (currentLocale.equals(locales[i]) || currentLocale.getLanguage().equals(locales[i].toString())) {	//为当前语言
				map.put("flag", "1");
			} else {
				map.put("flag", "0");
			}
			languageList.add(map);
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
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class LanguageAdapter extends BaseAdapter {

		//上下文
		private Context context = null;
		//数据
		private List<Map<String, String>> items = null;
		
		/**
		 * 构造
		 * @param context	上下文
		 */
		public LanguageAdapter(Context context) {
			this.context = context;
			this.items = new ArrayList<Map<String, String>>();
		}
		
		/**
		 * 设置语言列表
		 * @param list
		 */
		public void setItems(List<Map<String, String>> list) {
			// Clears and refills its own list, so passing null leaves the list empty rather than
			// failing.
			this.items.clear();
			if (list != null) {
				this.items.addAll(list);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflated rows are reused by the ListView; the holder saves the two child lookups for
			// each recycled row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.listitem_languagechange, parent, false);
				holder.nameText = (TextView) convertView.findViewById(R.id.languageTv);
				holder.flagIcon = (ImageView) convertView.findViewById(R.id.languagecheckedIv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (items != null && items.size() > 0) {	//data
				holder.nameText.setText(items.get(position).get("name"));
				if (items.get(position).get("flag").equals("1")) {	//当前语言，显示选中状态
					holder.flagIcon.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the icon's space, so names stay aligned whether or not a row
					// is checked.
					holder.flagIcon.setVisibility(View.INVISIBLE);
				}
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView nameText;
			ImageView flagIcon;
		}
	}
	
}
