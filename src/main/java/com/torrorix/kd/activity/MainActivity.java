/*
 * Hosts the app's five-tab main screen and routes its Bluetooth LE device actions. Tab taps swap
 * fragments in one container. BLE callbacks arrive as connection states and tagged packets, are
 * posted to MessageHandler, and are handled on the thread that created the activity. There they
 * drive reconnect retries, firmware checks and the frequency-detection and remote-copy screens,
 * with targetFrame carrying the chosen action across those asynchronous steps. onResume starts two
 * background tasks: one shows a stored push notice, the other compares a server version string
 * with saved data to set the "New" badge.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.en.kd.R;
import com.torrorix.kd.ble.BleManager;
import com.torrorix.kd.callback.BleCallback;
import com.torrorix.kd.fragment.DiscoveryFragment;
import com.torrorix.kd.fragment.HomeControlFragment;
import com.torrorix.kd.fragment.KdCommunityMainFragment;
import com.torrorix.kd.fragment.MoreFragment;
import com.torrorix.kd.fragment.UpdateDataFragment;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.DeviceUtil;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtil;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.MenuItem;
import com.torrorix.kd.view.ParentButtonBadge;
import com.torrorix.kd.view.PopupMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.constants.Constants;
import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.message.PushAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Registers itself as a BleCallback only between onResume and onPause, so BLE events reach this
 * screen only while it is in the foreground.
 */
public class MainActivity extends BaseActivity implements OnClickListener,
		OnCheckedChangeListener, BleCallback {

	/**
	 * Request code for the system enable-Bluetooth prompt raised from handleMenuAction.
	 */
	private static final int REQUEST_ENABLE_BT = 4;
	
	private RadioGroup radioGroup = null;
	private HomeControlFragment homeFragment = null;
	private UpdateDataFragment configFragment = null;
	private DiscoveryFragment discoveryFragment = null;
	private KdCommunityMainFragment feedsFragment = null;
	private MoreFragment moreFragment = null;
	
	/**
	 * Two back presses count as an exit only if they are less than this many milliseconds apart;
	 * lastBackPressTime holds the time of the first press.
	 */
	private long backPressIntervalMs = 2000;
	private long lastBackPressTime = 0;
	
	private ParentButtonBadge parentBadge = null;
	private Button parentButton = null;
	/**
	 * serverVersion and savedVersion are written by VersionCheckTask and compared field by field
	 * in applyVersionResult.
	 */
	private String serverVersion = null, savedVersion = null;
	/**
	 * currentfirmwareVersion is the expected "major.build" pair that the device version is checked
	 * against; netFirmwareVersion is built from it and passed to the firmware update screen.
	 */
	private String currentfirmwareVersion = "", netFirmwareVersion = "";
	private String devicefirmwareVersion = "" ;
	private SettingsStore setPref = null;
	private VersionCheckTask versionTask = null;
	
	private TextView titleText = null;
	
	private PopupMenu popupMenu = null;
	
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity; BLE callbacks post here instead of touching views directly.
	 */
	private Handler handler = new MessageHandler(this);
	
	private final static int MSG_POLL_STATUS = 1;
	private final static int MSG_PACKET_RECEIVED = 2;
	private final static int MSG_SHOW_NEW_FIRMWARE = 3;
	private final static int MSG_FIRMWARE_TOO_OLD = 4;
	private final static int MSG_REGENERATE_COPY = 5;

	private String kdaddress = null;
	private BluetoothAdapter bluetoothAdapter;
	private BleManager bleControl = null;
	
	// -1: firmware check, 0: frequency detection, 1: remote copy detection
	private int targetFrame = -1;
	
	/**
	 * Every message needs a non-null activity, and the cases share its fields (bleControl,
	 * targetFrame, the version strings), so their order matters: a poll or menu action sets
	 * targetFrame first, and the reply is read later.
	 */
	private static class MessageHandler extends Handler {
		
		WeakReference<MainActivity> activityRef = null;
		MainActivity activity = null;
		
		public MessageHandler(MainActivity activity) {
			this.activityRef = new WeakReference<MainActivity>(activity);
			this.activity = activityRef.get();
		}

		/**
		 * Dispatches on msg.what; code 101 carries a BLE connection state in arg1, posted by
		 * onConnectState.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(null == activity)
				return;
			
			switch (msg.what) {
			
			case MSG_POLL_STATUS:				
				// The poll only runs on API 18 or higher, while connected and not busy; it resets
				// targetFrame to -1 so the reply is treated as a firmware check.
				if (DeviceUtil.getSdkVersion() >= 18) {
					if (null != activity.bleControl) {
						if (activity.bleControl.getState() == 1) { // 已经连接
							if(!activity.bleControl.isBusy()) {
								activity.targetFrame = -1;
								activity.bleControl.sendCommand((byte)0x20, null, (short)0, (byte)0x51);
							}
						}
					}
				}
				
				break;
				
			case MSG_PACKET_RECEIVED:
				
				// The packet and its tag arrive in the Bundle keys set by onDataReceived; only tag
				// 0x51 replies are handled, and they need at least four bytes.
				byte[] dataArr = msg.getData().getByteArray("_byteArray");
				byte tag = msg.getData().getByte("_byteTag", (byte)0);
				if (tag == 0x51) {
					String string3 = String.format("%02x", dataArr[3]);
					String string2 = String.format("%02x", dataArr[2]);
					String string1 = String.format("%02x", dataArr[1]);
					String string0 = String.format("%02x", dataArr[0]);
					
					activity.devicefirmwareVersion = string3 + "." + string2 + "." + string1 + "." + string0;
					// Firmware check: runs only when currentfirmwareVersion contains a dot, and it
					// needs at least two local fields and four device fields.
					if (-1 == activity.targetFrame) {
						if(activity.currentfirmwareVersion!=null && activity.currentfirmwareVersion.contains(".")){
						String[] locArr = activity.currentfirmwareVersion.split("\\.");
						String[] kdArr = activity.devicefirmwareVersion.split("\\.");
						if (locArr.length >= 2 && kdArr.length >= 4) {
							activity.netFirmwareVersion = locArr[0] + "."+kdArr[1]+"."+kdArr[2]+"."+locArr[1];
							try {
								int locThk = Integer.parseInt(locArr[1]);
								int kdThk = Integer.parseInt(kdArr[3]);
								// Integer.parseInt reads the last fields as decimal. With local 7
								// and device 5, 7 > 5 and 5 < 6, so the too-old dialog is queued.
								// With device 6 the new-firmware dialog is queued instead. If they
								// are equal, or the device is newer, nothing happens. A parse
								// failure is caught and nothing is shown.
								if (locThk > kdThk) {
									if(kdThk>=6){//判断当前固件是否大于等于6
										if(null != activity) {
											if(!(activity.isFinishing())) {
												activity.handler.sendEmptyMessage(MSG_SHOW_NEW_FIRMWARE);
											}
										}
									}else{
										if(null != activity) {
											if(!(activity.isFinishing())) {
												activity.handler.sendEmptyMessage(MSG_FIRMWARE_TOO_OLD);
											}
										}
									}
								}
							}
							catch (Exception ex) {
								;
							}
						}
					}
					}else if (1 == activity.targetFrame) {
						String[] kdArr = activity.devicefirmwareVersion.split("\\.");
						int kdThk = 0;
						try {
							kdThk = Integer.parseInt(kdArr[3]);
						}
						catch (Exception ex) {
							;
						}
						// Firmware field 8 or higher opens remote copy detection directly;
						// anything lower shows the regenerate dialog instead.
						if(kdThk>=8){//判断当前固件是否大于等于8
							Intent intent = new Intent();
		                    intent.setClass(activity, RemoteCopyDetectActivity.class);
		                    activity.startActivity(intent);
		                    activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
						}else{
							if(null != activity.handler) {
								activity.handler.sendEmptyMessage(MSG_REGENERATE_COPY);
							}
							
						}
					}
				}
				
				break;
				
			// Both firmware dialogs pause BLE activity first and leave it paused after dismissal;
			// only the regenerate dialog's OK button in this handler unpauses it.
			case MSG_SHOW_NEW_FIRMWARE:
				
				// 发现需要升级固件时，弹出对话框提示用户
				activity.bleControl.setPaused(true);
				
				new AlertDialogBuilder(activity)
					.init()
					.setTitle(activity.getResources().getString(R.string.findnewfw))
					.setMessage(activity.getResources().getString(R.string.newfw_tips))
					.setCancelable(false)
					.setPositiveButton(activity.getResources().getString(R.string.ok),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The update screen opens only if the device is still connected
								// when OK is tapped, since the connection may drop while the
								// dialog is shown; it reuses activity.intent and receives the
								// device and target version strings.
								if (null != activity.bleControl && activity.bleControl.getState() == 1) {
									if (null == activity.intent)
										activity.intent = new Intent();
									activity.intent.setClass(activity, FwUpdateActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putString("_currentfir", activity.devicefirmwareVersion);
									bundle.putString("_netfir", activity.netFirmwareVersion);
									activity.intent.putExtras(bundle);
									
									activity.startActivity(activity.intent);
			        	            activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
								}
								else {
									ToastUtil.showToast(activity, activity.getResources().getString(R.string.not_connected));
								}
							}
						}
					).setNegativeButton(activity.getResources().getString(R.string.cancel),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}
					).show();
				break;
			// Informs only: for device firmware below field 6 the OK button does nothing and no
			// update screen is offered.
			case MSG_FIRMWARE_TOO_OLD:
				// 发现需要升级固件时，弹出对话框提示用户
				activity.bleControl.setPaused(true);
				
				new AlertDialogBuilder(activity)
					.init()
					.setTitle(activity.getResources().getString(R.string.findnewfw))
					.setMessage(activity.getResources().getString(R.string.newfw_tips_belowsix))
					.setCancelable(false)
					.setPositiveButton(activity.getResources().getString(R.string.ok),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}
					).show();
				break;
				
			// Unlike the firmware dialogs, this one does not pause BLE first; on OK it resumes BLE
			// and restarts the version check, cancelling a run still in progress so only one task
			// updates the badge.
			case MSG_REGENERATE_COPY:
				
				new AlertDialogBuilder(activity)
					.init()
					.setTitle(activity.getResources().getString(R.string.Copy_regeneration))
					.setMessage(activity.getResources().getString(R.string.fwforcopymake))
					.setCancelable(false)
					.setPositiveButton(activity.getResources().getString(R.string.ok), new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							
							if(null != activity.bleControl)
								activity.bleControl.setPaused(false);
							
							if(activity.versionTask != null) {
								if(activity.versionTask.getStatus() == AsyncTask.Status.RUNNING) {
									activity.versionTask.cancel(true);
								}
							}
							
							// Uses execute rather than executeOnExecutor(THREAD_POOL_EXECUTOR) as
							// onResume does, so on newer API levels this run goes through
							// AsyncTask's serial executor.
							activity.versionTask = activity.new VersionCheckTask(activity.getApplicationContext());
							activity.versionTask.execute(0);
						}
					}).show();
				break;

            // Connection state codes 0 to 5 each show their own toast; 1 (connected) also
            // continues the pending menu action, and 3 triggers reconnect attempts.
            case 101:
            	
            	switch(msg.arg1) {
            	case 0:
            		ToastUtil.showToast(activity, activity.getResources().getString(R.string.connecting));
            		break;
            		
            	case 1:
            		ToastUtil.showToast(activity, activity.getResources().getString(R.string.connected));
            		
            		if (null != activity.bleControl) {
    					if (activity.bleControl.getState() == 1) { // 已经连接
    						// targetFrame tells which menu action asked for the connection: 0
    						// opens frequency detection, and 1 sends the version request, whose
    						// 0x51 reply then takes the remote-copy branch above.
    						if (activity.targetFrame == 0) {
    							Intent intent = new Intent(activity, FrequencyDetectionActivity.class);
        						activity.startActivity(intent);
        						activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
							}
    						else if (activity.targetFrame == 1) {
    							activity.bleControl.sendCommand((byte)0x20, null, (short)0, (byte)0x51);
    						}
						}
    				}
            		break;
            		
            	case 2:
            		ToastUtil.showToast(activity, activity.getResources().getString(R.string.unable_connect_device));
            		break;
            		
            	// Ignored if already connected; otherwise it retries with the saved address.
            	case 3:
            		if(null != activity.bleControl) {
            			if (activity.bleControl.getState() == 1) {
            				break;
            			}
            		}
            		
            		// connectRetries is a static field on BleManager shared across callers; values
            		// 0 to 4 each allow one more attempt, so five retries follow a reset, and the
            		// next state-3 event resets it to 0 and reports a timeout.
            		if(BleManager.connectRetries <= 4) {
            			BleManager.connectRetries ++;
            			
            			activity.kdaddress = activity.setPref.getWantConnectMacAddr();
            			if(null != activity.kdaddress) {
            				ToastUtil.showToast(activity, activity.getResources().getString(R.string.keep_kd_on));
            				if(null != activity.bleControl)
            					activity.bleControl.connect(true, activity.kdaddress);
            			}
            		}
            		else {
						BleManager.connectRetries = 0;
						ToastUtil.showToast(activity, activity.getResources().getString(R.string.unable_connect_timeout));
					}
            		break;
            		
            	case 4:
            		ToastUtil.showToast(activity, activity.getResources().getString(R.string.code_133));
            		break;
            		
            	case 5:
            		ToastUtil.showToast(activity, activity.getResources().getString(R.string.code_129));
            		break;
            		
            	default:
            		break;
            	}
                break;
			default:
				break;
			}
		}
		
	}

	/**
	 * The steps run in order: the locale goes first so the layout inflates in the chosen language,
	 * and tabs and views are wired before showFragment uses titleText and the container.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		applyLocale();
		setContentView(R.layout.supermaincontrol);
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		initTabs();
		initViews();
		
		// On restore, fragments are looked up by the same tags showFragment adds them with, so
		// showFragment reuses them instead of adding duplicates.
		if (savedInstanceState == null) {
			// 第一次加载
			showFragment(0);
		}
		else {
			homeFragment = (HomeControlFragment) this.getSupportFragmentManager().findFragmentByTag("HomeContralTAG");
			configFragment = (UpdateDataFragment) this.getSupportFragmentManager().findFragmentByTag("ConfigFragmentTAG");
			discoveryFragment = (DiscoveryFragment) this.getSupportFragmentManager().findFragmentByTag("DiscoveryFragmentTAG");
			moreFragment = (MoreFragment) this.getSupportFragmentManager().findFragmentByTag("MoreFragmentTAG");
			feedsFragment = (KdCommunityMainFragment) this.getSupportFragmentManager().findFragmentByTag("mFeedsFragmentTAG");
			showFragment(0);
		}
		
		// 友盟SDK处理推送消息，调用相关接口
		PushAgent.getInstance(getApplicationContext()).onAppStart();
		// Push and community SDK setup runs on every creation; the community config then removes
		// username character and length rules.
		PushAgent.getInstance(getApplicationContext()).enable();
		// 友盟SDK初始化
		CommunityFactory.getCommSDK(this).initSDK(getApplicationContext());
		Constants.TOPIC_GAT="";
		bindActivity(this); 
		CommConfig config = CommConfig.getConfig();
		// 用户名不限制字符和长度
		config.mRule = CommUser.USERNAME_RULE.NO_RESTRICT;
		config.mUserNameLenRule = CommUser.USERNAME_LEN_RULE.NO_RESTRICT;
	}
	
	/**
	 * Creates the SettingsStore, the BLE manager and adapter, and the two-item popup menu; the
	 * item order sets the positions used by handleMenuAction (0 frequency detection, 1 remote
	 * copy).
	 */
	@SuppressLint("NewApi")
	private void initViews() {
		
		if(null != helper) {
			helper.addActivity(this);
		}
		
		titleText = (TextView)findViewById(R.id.min_title_tv);
		findViewById(R.id.moreIV).setOnClickListener(this);
		setPref=new SettingsStore(getApplicationContext(),"torrorix_kdcn_saveUser");
		
		// On API 18 or higher the adapter comes from BluetoothManager and stays null if that
		// service is unavailable; below 18 the default adapter is used and bleControl stays null.
		if(DeviceUtil.getSdkVersion() >= 18) {
			bleControl = BleManager.getInstance(getApplicationContext());
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        if (bluetoothManager == null) {
	            Log.e("devlog", "Unable to initialize BluetoothManager.");
	        }	
	        else {
	        	bluetoothAdapter = bluetoothManager.getAdapter();
	        }
		}
		else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		popupMenu = new PopupMenu(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		MenuItem item9 = new MenuItem(this, getResources().getString(R.string.Fre_detection), R.drawable.title_btn_frecheck_normal);
		popupMenu.addItem(item9);
		popupMenu.addItem(new MenuItem(this, getResources().getString(R.string.remote_copy), R.drawable.title_btn_remotecopy_normal));

		popupMenu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {
			
			@Override
			public void onItemClick(MenuItem menuItem, int position) {
				
				MainActivity.this.handleMenuAction(position);
			}
		});
	}
	
	/**
	 * The RadioGroup must exist before listeners are set; the badge wraps parentButton to show the
	 * update mark.
	 */
	private void initTabs() {
		radioGroup = (RadioGroup) findViewById(R.id.RadioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		parentButton = (Button)findViewById(R.id.parentBtn);
		parentBadge = new ParentButtonBadge(this, parentButton);
	}

	/**
	 * Each tab sets the title and shows its fragment; the index order must match the cases in
	 * showFragment.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.home_rb:
			titleText.setText(getResources().getString(R.string.tag_home));
			showFragment(0);
			break;
		case R.id.config_rb:
			titleText.setText(getResources().getString(R.string.tag_config));
			showFragment(1);
			break;
		case R.id.community_rb:
			titleText.setText(getResources().getString(R.string.tag_community));
			showFragment(2);
			break;
		case R.id.discovery_rb:
			titleText.setText(getResources().getString(R.string.tag_discovery));
			showFragment(3);
			break;
		case R.id.wo_rb:
			titleText.setText(getResources().getString(R.string.tag_wo));
			showFragment(4);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.moreIV:
			
			if (null != popupMenu){
				popupMenu.show(v);
			}
            	
			break;
			
		default:
			break;	
		}
	}
	
	/**
	 * 处理菜单项点击
	 * 
	 * @param position 菜单项位置
	 */
	private void handleMenuAction(int position) {
		
		// Stored before any check, so a connection that completes later (state 1 in the handler)
		// knows which action to continue.
		targetFrame = position;
		if(DeviceUtil.getSdkVersion() >= 18) {
			// If Bluetooth is off, only the enable prompt is shown, and onActivityResult takes no
			// action, so the user picks the item again afterwards.
			if(null != bluetoothAdapter && !bluetoothAdapter.isEnabled()) {
				startActivityForResult((new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)), REQUEST_ENABLE_BT);
			}
			else {
				switch(position){
				// When not connected, a saved address starts a fresh connection with retries
				// reset; without one, the user is sent to the BLE settings screen. If connected,
				// or if bleControl is null, the detection screen opens at once.
				case 0:
					//	频率检测
					if (null != bleControl && bleControl.getState() != 1) {
						kdaddress = setPref.getWantConnectMacAddr();
						if ( null != kdaddress ) {
							ToastUtil.showToast(this, getResources().getString(R.string.isconnecting));
							BleManager.connectRetries = 0;
							bleControl.connect(true, kdaddress);
						}
						else {
							ToastUtil.showToast(this, getResources().getString(R.string.current_isdisconnect));
							startActivity(new Intent(this, SettingForBleActivity.class));
							overridePendingTransition(R.anim.push_in, R.anim.push_out);
						}
					}
					else {
						Intent intent = new Intent(this, FrequencyDetectionActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
					
					break;
					
				case 1:
					if (null != bleControl && bleControl.getState() != 1) {
						kdaddress = setPref.getWantConnectMacAddr();
						if ( null != kdaddress ) {
							ToastUtil.showToast(this, getResources().getString(R.string.isconnecting));
							BleManager.connectRetries = 0;
							bleControl.connect(true, kdaddress);
						}
						else {
							ToastUtil.showToast(this, getResources().getString(R.string.current_isdisconnect));
							startActivity(new Intent(this, SettingForBleActivity.class));
							overridePendingTransition(R.anim.push_in, R.anim.push_out);
						}
					}
					else if (null != bleControl && bleControl.getState() == 1) {
						// Asks the connected device for its version; the 0x51 reply is handled in
						// the MSG_PACKET_RECEIVED case with targetFrame 1.
						bleControl.sendCommand((byte)0x20, null, (short)0, (byte)0x51);
					}
					
					break;
					
				default:
					ToastUtil.showToast(getApplicationContext(),"Comming soon");
				}
			}
		}
		else {
			ToastUtil.showToast(this, getResources().getString(R.string.error_sdk_not_supported));
		}
	}

	/**
	 * One transaction hides every visible fragment, then adds the chosen one the first time or
	 * shows it again later, so each tab keeps its state. commitAllowingStateLoss lets this run
	 * after state saving, and unknown indexes commit nothing.
	 */
	private void showFragment(int i) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		hideAllFragments(fragmentTransaction);

		switch (i) {
		case 0:
			if (null == homeFragment) {
				homeFragment = new HomeControlFragment();
				fragmentTransaction.add(R.id.main_content, homeFragment, "HomeContralTAG");
			} else {
				fragmentTransaction.show(homeFragment);
			}
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case 1:
			if (configFragment == null) {
				configFragment = new UpdateDataFragment();
				fragmentTransaction.add(R.id.main_content, configFragment, "ConfigFragmentTAG");
			} else {
				fragmentTransaction.show(configFragment);
			}
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case 2:
			if(feedsFragment == null){
				feedsFragment = new KdCommunityMainFragment();
				feedsFragment.setTabType(8);
				fragmentTransaction.add(R.id.main_content, feedsFragment,"mFeedsFragmentTAG");
			}else{
				fragmentTransaction.show(feedsFragment);
			}
			fragmentTransaction.commitAllowingStateLoss();
			break;
			
		case 3:
			if(discoveryFragment == null){
				discoveryFragment = new DiscoveryFragment();
				fragmentTransaction.add(R.id.main_content, discoveryFragment, "DiscoveryFragmentTAG");
			}else{
				fragmentTransaction.show(discoveryFragment);
			}
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case 4:
			
			if(moreFragment == null){
				moreFragment = new MoreFragment();
				fragmentTransaction.add(R.id.main_content,moreFragment, "MoreFragmentTAG");
			}else{
				fragmentTransaction.show(moreFragment);
			}
			
			fragmentTransaction.commitAllowingStateLoss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides only fragments that are added and not already hidden.
	 */
	private void hideAllFragments(FragmentTransaction fragmentTransaction) {
		if (homeFragment != null && homeFragment.isAdded() && !homeFragment.isHidden()){
			fragmentTransaction.hide(homeFragment);
		}
		if (configFragment != null && configFragment.isAdded() && !configFragment.isHidden()){
			fragmentTransaction.hide(configFragment);
		}
		if (discoveryFragment != null && discoveryFragment.isAdded() && !discoveryFragment.isHidden()){
			fragmentTransaction.hide(discoveryFragment);
		}
		if (feedsFragment != null && feedsFragment.isAdded() && !feedsFragment.isHidden()) {
			fragmentTransaction.hide(feedsFragment);
		}
		if (moreFragment != null && moreFragment.isAdded() && !moreFragment.isHidden()) {
			fragmentTransaction.hide(moreFragment);
		}

	}
	/**
	 * Reads the saved locale, sets it as the JVM default and applies it to the base context's
	 * resources before any view is inflated.
	 */
	private void applyLocale() {
		setPref=new SettingsStore(getApplicationContext(),"torrorix_kdcn_saveUser");
		Locale locale = setPref.getLocale(this);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
		 getBaseContext().getResources().flushLayoutCache();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不调用 super，Fragment 状态不被保存
	}
	
	private void bindActivity(Activity act) {
	}

	/**
	 * May be called from a BLE thread; the state is passed in arg1 of message 101 so it is handled
	 * on the handler's thread.
	 */
	@Override
	public void onConnectState(int state) {
		handler.obtainMessage(101, state, -1).sendToTarget();
	}

	@Override
	public void onResponseCode(byte statusByte) {
	}

	@Override
	public void onDataBlock(byte[] data) {
	}

	@Override
	public void onProgress(int rssi) {
	}

	@Override
	public void onNfcState(int version) {
		
	}

	@Override
	public void onListReceived(ArrayList<String> curveNames, int totalRecords) {
	}

	/**
	 * Copies the packet and tag into a Bundle under the keys that MSG_PACKET_RECEIVED reads back.
	 */
	@Override
	public void onDataReceived(byte[] packet, byte tag) {
		Message msg = handler.obtainMessage(MSG_PACKET_RECEIVED);
		Bundle bundle = new Bundle();
		bundle.putByteArray("_byteArray", packet);
		bundle.putByte("_byteTag", tag);
		
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Registers for BLE callbacks, sets the badge from the helper's cached flag, then starts the
	 * notice and version tasks on the thread pool so they run in parallel.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		if(DeviceUtil.getSdkVersion() >= 18) {
			if(null != bleControl)
				bleControl.addBleCallback(this);
		}
		
		if(null != helper)
		{
			if(helper.isUpdateAvailable())
			{
				if(null != parentBadge)
				{
					parentBadge.setText("New");
					parentBadge.show();
				}
			}
			else
			{
				if(null != parentBadge)
					parentBadge.hide();
			}
		}
		
		new NoticeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		
		versionTask = new VersionCheckTask(this);
		versionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		
	}

	/**
	 * Unregisters BLE callbacks, matching onResume, and cancels a running version check so it does
	 * not update the badge after the screen leaves.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		if(DeviceUtil.getSdkVersion() >= 18) {
			if(null != bleControl)
				bleControl.removeBleCallback(this);
		}
		
		if(versionTask != null) {
			if(versionTask.getStatus() == AsyncTask.Status.RUNNING) {
				versionTask.cancel(true);
			}
		}
	}
	/**
	 * Has no case for REQUEST_ENABLE_BT, so no request result is acted on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		default:
			break;
		}
	}
	/**
	 * Only the back key is handled here. For example, a press at t shows the exit toast and is
	 * consumed; a press at t+1500 ms passes to super and leaves, while one at t+2500 ms shows the
	 * toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastBackPressTime >= backPressIntervalMs) {
				ToastUtil.showToast(this, getResources().getString(R.string.Query_exit));
				lastBackPressTime = currentTime;
				result = true;
			}
  		else {
  			result = super.onKeyDown(keyCode, event);
  		}
		}
		else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Releases the BleManager singleton on API 18 or higher and clears the image loader's memory
	 * cache.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		if(null != helper) {
			helper.removeActivity(this);
		}
		
	
		if(DeviceUtil.getSdkVersion() >= 18)
			BleManager.getInstance(this).release();
		
		ImageLoader.getInstance().clearMemoryCache();
	}

	/**
	 * Reads the stored push message in the background and shows it once on the UI thread;
	 * acknowledging clears it so it is not shown again.
	 */
	private class NoticeTask extends AsyncTask<Integer, Integer, Integer> {
		
		private String noticeText = "";

		public NoticeTask(Context context) {
			noticeText = "";
			// Replaces the outer activity's setPref, not a field of the task.
			setPref=new SettingsStore(getApplicationContext(),"torrorix_kdcn_saveUser");
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			
			return loadNotice(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showNotice(result);
		}

		/**
		 * Returns 1 when the read succeeds, or -1 if it throws, in which case noticeText stays
		 * empty.
		 */
		protected Integer loadNotice(Integer... params) {
			int result = -1;
			
			try {
				
				noticeText = setPref.getPushMsg();
				result = 1;
			}
			catch (Exception ex) {
				;
			}
			
			return result;
		}

		protected void showNotice(Integer result) {
			super.onPostExecute(result);
			
			// The dialog appears only for a successful read, a non-empty message and a task that
			// was not cancelled.
			if (result == 1) {
				if(! noticeText.equals("")) {
					if(!isCancelled()) {
						new AlertDialogBuilder(MainActivity.this)
							.init()
							.setTitle(getResources().getString(R.string.notice))
							.setMessage(noticeText+"")
							.setPositiveButton(getResources().getString(R.string.konwn_it),	new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									setPref.setPushMsg("");
								}
							})
							.show();
					}
				}
			}			
		}
	}
	
	/**
	 * Fetches the server's version string and sets the update badge and the helper's update flag
	 * by comparing it with locally saved data.
	 */
	private class VersionCheckTask extends AsyncTask<Integer, Integer, Integer> {
		
		private String versionNote = null;

		public VersionCheckTask(Context context) {
			versionNote = null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			
			return checkVersion(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			applyVersionResult(result);
		}
		
		/**
		 * Runs on a background thread and writes the outer serverVersion. Result 1 means a
		 * response containing '#'; null, no '#' or an exception give -1.
		 */
		protected Integer checkVersion(Integer... params) {
			
			int result = -1;
			
			try {
				
				String url = AppConstants.SERVER_URL + "keyverpage.aspx";
				serverVersion = HttpUtils.get(url);
				if (serverVersion != null) {
					if (serverVersion.contains("#"))
						result = 1;
				}
			}
			catch (Exception ex) {
				;
			}
			
			return result;
		}

		/**
		 * Runs on the UI thread. Matching first fields hide the badge and clear the update flag;
		 * differing fields, or empty saved data, show "New" and set it.
		 */
		protected void applyVersionResult(Integer result) {
			super.onPostExecute(result);
			
			if (result == 1) {
				
				if(!isCancelled()) {
					savedVersion = setPref.getAllBinAndVerData();
					if(!savedVersion.equals("") ){
						// Only the first field from StringUtil.split with "#|" is compared, so
						// differences in later fields do not show the badge.
						if(StringUtil.split(serverVersion, "#|")[0].equals(StringUtil.split(savedVersion, "#|")[0])){
							if(null != parentBadge)
								parentBadge.hide();
							if(null != helper) {
								helper.setUpdateAvailable(false);
							}
						}else{
							if(null != parentBadge){
								parentBadge.setText("New");
		            			parentBadge.show();
							}
							if(null != helper) {
								helper.setUpdateAvailable(true);
							}
						}
					}else{
						if(null != parentBadge){
							parentBadge.setText("New");
		            		parentBadge.show();
						}
						if(null != helper) {
							helper.setUpdateAvailable(true);
						}
					}
				}
			}
			else {
				// On a failed or unmatched fetch only the helper flag is cleared; the badge keeps
				// its current state.
				if(null != helper)
					helper.setUpdateAvailable(false);
			}
		}
	}
	
}
