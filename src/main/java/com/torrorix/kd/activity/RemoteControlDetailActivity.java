/*
 * Shows the details of one remote control passed in through the launching intent, and drives
 * generating that remote on a BLE-connected device. Start-up copies the record's fields into
 * views, checks for a local <keyId>.bin and, for a logged-in user, fetches the private note from
 * the server. Tapping generate passes through guards for API level, Bluetooth being on and a live
 * connection before reaching startGeneration, which reads or downloads the bin into the shared
 * 4096-byte buffer and then shows a dialog coloured by whether the bin carries the expected marker
 * bytes. Every BleCallback event and every worker-thread result is turned into a Message for
 * UiHandler, which runs on the main thread and owns connection retries, the NFC countdown, and the
 * progress and error dialogs. A finished generation appends keyId to a stored list and uploads
 * that list through CheckCodeTask and then UserKeyTask.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.torrorix.en.kd.R;
import com.torrorix.kd.bean.PrivateNoteBean;
import com.torrorix.kd.bean.RemoteControl;
import com.torrorix.kd.ble.BleManager;
import com.torrorix.kd.callback.BleCallback;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.DeviceUtil;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtil;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.ConfirmDialog;
import com.torrorix.kd.view.ExpandableTextView;
import com.torrorix.kd.view.LoadingDialog;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 遥控器详情页面
 * 
 */
public class RemoteControlDetailActivity extends BaseActivity implements OnClickListener ,BleCallback{
	private static final String LOG_TAG = "RemoteControlDetail";
	//Handler 消息定义 
	private static final int MSG_SHOW_BLUE_DIALOG = 0; // 显示可生成的确认弹框(蓝色)
	/**
	 * These what-codes run 0 to 14; the BLE callbacks also post raw codes 101 (connection state),
	 * 107 (NFC state), 108 (response code) and 109 (progress) to the same handler, so any new code
	 * must avoid those values.
	 */
	private static final int MSG_SHOW_GRAY_DIALOG = 1; // 显示需用电脑匹配的弹框(灰色)
	private static final int MSG_SET_FREQUENCY = 2;   //设置频率信号
	private static final int MSG_ASK_DOWNLOAD = 3;     //提问是否下载 bin 文件
	private static final int MSG_BIN_READY = 4;         //下载bin完毕后发送此消息，去启动 startGeneration()  
	private static final int MSG_DOWNLOAD_FAILED = 5;	  //bin 下载失败
	private static final int MSG_MAKE_BY_PC = 6;        //非官方版本，提示用电脑生成
	private static final int MSG_COUNTDOWN_TICK = 7;    // 倒数秒
	private static final int MSG_CONNECT_TIMEOUT = 8;    // 蓝牙连接超时
	private static final int MSG_ASK_DOWNLOAD_UPDATE = 9;     //提问是否下载更新 bin 文件
	private static final int MSG_UPDATE_DONE = 10;             //更新 bin 完毕
	private static final int MSG_DATA_RECEIVED = 11;           //收到设备返回的数据
	private static final int MSG_NEW_FIRMWARE = 12;               //发现BLE固件新版本
	private static final int MSG_NEW_FIRMWARE_BELOW_SIX = 13;      //发现BLE固件新版本，但当前固件低于6
	private static final int MSG_COPY_ANALOG_FIRMWARE = 14;               //当前固件版本不足以做仿真手机
	/**
	 * Request code for the system Bluetooth-enable prompt. It shares the value 4 with
	 * MSG_BIN_READY, which is harmless because request codes and handler what-codes are never
	 * compared with each other; it must stay distinct from request codes 1, 2 and 3 used by the
	 * edit, feedback and frequency screens.
	 */
	private static final int REQUEST_ENABLE_BLUETOOTH = 4;
	/**
	 * Built once when the class loads; saveShareImage writes the screenshot to this path and
	 * shareApp hands the same path to the share sheet, so both must keep agreeing on it.
	 */
	private static String SHARE_IMAGE_NAME = "/kdcontrol_enshare.jpg";   
	private static String SHARE_IMAGE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/KeyDiyEntry/"
			+ SHARE_IMAGE_NAME;
	public static final String RCONTROL_BEAN_TAG = "rcontrolbeantag";
	/**
	 * 4096 bytes is the only bin length startGeneration accepts; a shorter read is treated as a
	 * damaged file and triggers the download prompt.
	 */
	private static int BUFFER_SIZE = 1024 * 4;
	/**
	 * Identifies the remote everywhere: it names the local bin file, fills the icon and bin
	 * download URLs and goes into every server request.
	 */
	private int keyId;	
	private String kdVersionType;
	private String partNo = null;
	private String fccId = null;
	private String frequency = null;
	private String codeHelp = null;
	private String customizePartNo = null;
	/**
	 * Filled from the FrequencyUpdateActivity result and written into buffer at offsets 3906 to
	 * 3909 when MSG_SET_FREQUENCY is handled; 0.0f until the user has chosen a frequency.
	 */
	private float selectedFrequency = 0.0f;
	private String keyUpTime;
	private String deviceAddress;
	private Intent intent = null;
	private ExpandableTextView codeHelpTv;
	private BluetoothAdapter bluetoothAdapter;
	private RemoteControl rcBean = null;
	private ImageView backView = null;
	private ImageView rcIconView = null;
	private ImageView shareView = null;
	private TextView kindTv = null;
	private TextView titleTv = null;
	private PrivateNoteBean privateNote = null;
	private TextView kdVerUpdateTimeTv = null;
	private TextView kdRcType2Tv = null;
	private TextView kdVerStyleTv = null;
	private TextView customizePartNoTv = null;
	private TextView fccIdTv = null;
	private TextView frequencyTv = null;
	private TextView personalNoteTv = null;
	private TextView feedbackNoteTv = null;
	private TextView retailPriceBigTv = null;
	private TextView retailPriceTv = null;
	private PrivateValueTask privateValueTask = null;
	private LoadingView loadingView = null;
	private TextView binStatusTv = null;	
	private Button generateBtn = null;
	private DisplayImageOptions imageOptions = null;
	private RelativeLayout personalNoteLayout = null;
	private RelativeLayout feedbackLayout = null;
	private RelativeLayout retailPriceLayout = null;
	private LinearLayout contentLayout=null;
	/**
	 * Request code for the note editing screens; it must match case 1 in onActivityResult, which
	 * refetches the private note.
	 */
	private int editRequestCode = 1;
	private SettingsStore userSession = null;
	/**
	 * Stays -1 until parsePrivateValue reads the fifth server field; the click handlers and
	 * updateView treat 3 as a disabled user.
	 */
	private int userStatus = -1;
	/**
	 * Created during field initialisation on the thread that builds the activity, so it is bound
	 * to the main looper; every background result and BLE callback reaches the views through it.
	 */
	private Handler handler = new UiHandler(this);
	private BleManager bleManager = null;
	/**
	 * Kept in step with binFile.exists() at start-up and after each download; startGeneration
	 * reads it to choose between reading the file and offering a download.
	 */
	private boolean binOnSdCard = false; //bin 文件是否存在 SD卡中
	private File keyDiyDir = null;                        //数据根目录
	/**
	 * First points at the data directory and is then reassigned to <keyId>.bin inside it;
	 * downloadBin writes to the same path, so the two must derive the name the same way.
	 */
	private File binFile = null;
	/**
	 * Chosen before a generate command is sent: 0xBB for the reader-writer path, 0xAA after a
	 * firmware check of 9 or more. The progress handler reads it at 100% to decide between opening
	 * AnalogPhonesActivity and recording the key.
	 */
	private byte commandTag = 0x00;
	/**
	 * Byte count from the last readBinFile call; InputStream.read returns -1 for an empty file,
	 * which also fails the 4096 check.
	 */
	private int bytesRead = 0;
	/**
	 * Shared working copy of the bin: startGeneration fills it, MSG_SET_FREQUENCY patches four
	 * bytes at 3906, the advanced settings click reads a float from there, and sendCommand sends
	 * it to the device.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	private LoadingDialog loadingDialog = null;
	private AlertDialogBuilder nfcDialog = null;
	private AlertDialogBuilder productDialog = null;
	private AlertDialogBuilder errorDialog = null;
	/**
	 * Timer, task and seconds left together make up the NFC countdown; every path that stops it
	 * cancels both and nulls both so a later NFC state 1 can start a fresh one.
	 */
	private Timer countdownTimer = null;
	private TimerTask countdownTask = null;
	private int countdownSeconds = 0;
	/**
	 * Guards the countdown: only a change into state 1 restarts it, so repeated state 1 messages
	 * refresh the dialog text without resetting the 30 seconds.
	 */
	private int nfcState = 0x00; // NFC 状态: 0=初始, 1=等待NFC, 2=在NFC区域, 3=已连接
	private MediaPlayer mediaPlayer = null;
	/**
	 * Written by CheckCodeTask on success and posted as chkCode by UserKeyTask, so the upload must
	 * run after the check code has arrived.
	 */
	private String checkCode = "";
	private String uploadResult = null;
	private CheckCodeTask checkCodeTask = null;
	private UserKeyTask userKeyTask = null;
	private int userId = 0;
	/**
	 * Value returned by PersonalNoteEditActivity; it is passed back to this screen's caller on
	 * exit, and 2 makes updateView fall back to the second default note text when the note is
	 * empty.
	 */
	private int returnCode = 0;
	/**
	 * netFirmware holds the server's two-part version text, netFirmwareFull the four-part version
	 * built from it, and currentFirmware the device's version as four two-digit hex parts; all
	 * three start empty.
	 */
	private String netFirmware = "";
	private String netFirmwareFull = "";
	private String currentFirmware = "";
	private FirmwareTask firmwareTask = null;	

	/**
	 * 连接 KD 超时
	 */
	private Runnable connectTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(MSG_CONNECT_TIMEOUT);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag lasts while this window is shown, so the screen stays on through a generation
		// run that may take a while.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
		// 设置状态栏
		statusBarHelper.setStatusBarEnabled(true);
		statusBarHelper.setStatusBarColor(R.color.title_bg);
		setContentView(R.layout.activity_remotecontroldetail);// 加载布局
		initViews();
	}

	/**
	 * Expects a RemoteControl in the intent extras under RCONTROL_BEAN_TAG; its fields are copied
	 * into plain fields here and feed all later display, file and network work.
	 */
	@SuppressLint("NewApi") private void initViews() {
		intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				rcBean = (RemoteControl) bundle.getSerializable(RCONTROL_BEAN_TAG);
				keyId=rcBean.getKeyId();
				kdVersionType = rcBean.getKdVersionType();
				partNo = rcBean.getPartNo();
				fccId = rcBean.getFccId();
				frequency = rcBean.getFrequency();
				codeHelp = rcBean.getCodeHelp();
				keyUpTime=rcBean.getKeyUpTime();
				customizePartNo=rcBean.getCustomizePartNo();
			}
		}
		// 初始化图片加载选项
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.h001)
				.showImageForEmptyUri(R.drawable.h001).showImageOnFail(R.drawable.h001)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		userSession = new SettingsStore(getApplicationContext(),
				"torrorix_kdcn_saveUser");
		loadingDialog = LoadingDialog.create(this);
		// BLE needs API 18; below it only the classic adapter is fetched and bleManager stays
		// null, which is why the generate click returns early on those devices before touching
		// bleManager.
		if (DeviceUtil.getSdkVersion() >= 18) {
			BluetoothManager bluetoothManager = null;
			if (bluetoothManager == null) {
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager == null) {
					Log.e(LOG_TAG, "Unable to initialize BluetoothManager.");
				}
			}
			bluetoothAdapter = bluetoothManager.getAdapter();
			bleManager = BleManager.getInstance(this);			
		} else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		backView = (ImageView) findViewById(R.id.backid);
		shareView=(ImageView)findViewById(R.id.share_iv);
		titleTv=(TextView)findViewById(R.id.rcdetailtitle_tv);
		rcIconView = (ImageView) findViewById(R.id.rc_icon);
		kdVerUpdateTimeTv = (TextView) this.findViewById(R.id.kdVerupdatetime_tv);
		kdRcType2Tv = (TextView) this.findViewById(R.id.kdrc_type2_tv);
		customizePartNoTv = (TextView) this.findViewById(R.id.customizePartNoTv);
		kindTv = (TextView) this.findViewById(R.id.kind_tv);
		kdVerStyleTv = (TextView) this.findViewById(R.id.kdVerStyle_tv);
		fccIdTv = (TextView) this.findViewById(R.id.fccId_tv);
		frequencyTv = (TextView) this.findViewById(R.id.frequency_tv);
		personalNoteTv = (TextView) this.findViewById(R.id.kd_personal_note_tv);
		feedbackNoteTv = (TextView) this.findViewById(R.id.kd_remotefeedback_note_tv);
		retailPriceTv = (TextView) this.findViewById(R.id.kd_retailprice_tv);
		binStatusTv = (TextView) this.findViewById(R.id.bin_isexit_tv);
		loadingView = (LoadingView) findViewById(R.id.loading);
		generateBtn = (Button) findViewById(R.id.generate_btn);
		contentLayout = (LinearLayout) findViewById(R.id.content_rl);
		personalNoteLayout = (RelativeLayout) findViewById(R.id.personalnote_rl);
		codeHelpTv = (ExpandableTextView) findViewById(R.id.expand_text_view);
		feedbackLayout = (RelativeLayout) findViewById(R.id.remoteFeedback_rl);
		retailPriceLayout = (RelativeLayout) findViewById(R.id.retailprice_rl);
		retailPriceBigTv = (TextView) this.findViewById(R.id.kdretailpriceBig_tv);
		// 给控件添加监听事件
		backView.setOnClickListener(this);
		shareView.setOnClickListener(this);
		generateBtn.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		personalNoteLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		retailPriceLayout.setOnClickListener(this);	
		if(helper!=null){
			helper.addActivity(this);
		}	
		// 判断SD卡是否准备就绪
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			keyDiyDir = new File(Environment.getExternalStorageDirectory()+"/KeyDiyEntry/");
			if (!keyDiyDir.exists()) {  // 根目录不存在则创建
				keyDiyDir.mkdir();
			}
			binFile = new File(AppConstants.ENCODE_DATA_DIR);
			if (!binFile.exists()) { // 数据目录不存在则创建
				binFile.mkdir();
			}
			// For keyId 57 this becomes ENCODE_DATA_DIR/57.bin, the same name downloadBin derives
			// from the tail of its URL.
			binFile = new File(binFile, keyId + ".bin");  //拼凑成 ...File 的路径
			if (binFile.exists()) {  //判断路径中是否有此文件bin
				binOnSdCard = true;     
				binStatusTv.setText(getResources().getString(R.string.bin_onsdcard));
			} else {
				binOnSdCard = false;
				binStatusTv.setText(getResources().getString(R.string.bin_notonsdcard));
			}
		} else {
			ToastUtil.showToast(this, getResources().getString(R.string.sd_error));
			finish();
		}
		// 设置遥控器的版本类型，是官方或者其他的
		if (kdVersionType != null && !kdVersionType.equals("")) {
			int type = 0;
			try{
				type=Integer.parseInt(kdVersionType);
				if (type == 1) {
					kdVerStyleTv.setText(this.getResources().getString(R.string.kdVer_official));
				} else if (type == 2) {
					kdVerStyleTv.setText(this.getResources().getString(R.string.kdVer_other));
					// Type 2 remotes replace the bin status line with the needs-network text,
					// overriding the on-card or not-on-card text set just above.
					binStatusTv.setText(getResources().getString(R.string.bin_neednetwork));
				}
			}catch(Exception e){
				
			}
		} else {
			kdVerStyleTv.setText(this.getResources().getString(R.string.kdVer_error));
		}
		// 设置其他的遥控器信息
		kdVerUpdateTimeTv.setText(keyUpTime + "");
		if (rcBean != null) {
			kdRcType2Tv.setText(rcBean.getKdRcType2());
		}
		//客户定制号码
		if(customizePartNo!=null && !customizePartNo.equals("")
				&&!customizePartNo.equals(" ")){
			// Reached when the custom part number is not null, empty or a single space: the custom
			// number is shown as the main value and the real partNo appears in brackets beside it;
			// display flag "0" turns the text red in either branch.
			customizePartNoTv.setText(customizePartNo+"");
			customizePartNoTv.setTextColor(getResources().getColor(R.color.content_color_right));
			kindTv.setText("["+partNo+"]");
			kindTv.setVisibility(View.VISIBLE);
			if(rcBean!=null){
				if((rcBean.getDisplayFlag()).equals("0")){
					kindTv.setTextColor(getResources().getColor(R.color.red));
				}
			}
		}else{
			customizePartNoTv.setText(partNo+"");
			kindTv.setVisibility(View.GONE);
			customizePartNoTv.setTextColor(getResources().getColor(R.color.black));
			if(rcBean!=null){
				if((rcBean.getDisplayFlag()).equals("0")){
					customizePartNoTv.setTextColor(getResources().getColor(R.color.red));
				}
			}
		}
		// A single space or an empty string is treated as "no FCC id" and the layout's default
		// text is kept; the same rule applies to codeHelp below.
		if (!fccId.equals(" ") && !fccId.equals("")) {
			fccIdTv.setText(fccId + "");
		}
		// The frequency text is shown as stored with the unit appended, so "315" appears as
		// "315MHz".
		frequencyTv.setText(frequency + "" + "MHz");
		if (!codeHelp.equals(" ") && !codeHelp.equals("")) {
			codeHelpTv.setText(codeHelp + "");
		} else {
			codeHelpTv.setText(getResources().getString(R.string.codeHelp_defalut));
		}
		// 获取远程图片
		String ico = AppConstants.SERVER_URL + "kdimg/key/keyID.png";
		// The "keyID" placeholder is replaced by the number, so keyId 57 gives SERVER_URL +
		// "kdimg/key/57.png"; replaceAll treats the placeholder as a regex, which is fine because
		// it contains no special characters.
		String iconLink = ico.replaceAll("keyID", String.valueOf(keyId));
		ImageLoader.getInstance().displayImage(iconLink, rcIconView,imageOptions);
		/**
		 * 如果已经登录，先显示默认的个性笔记，
		 * 同时到后台请求个性笔记内容
		 */
		if (userSession.getLoginPwd() != null
				&& userSession.getLoginUserId() != null
				&& userSession.getLoginUserIdServerTag() > 0) {
			// Reached only when a password, a user id and a positive server tag are all stored;
			// the same three-part login test guards each note, feedback and price action below.
			personalNoteTv.setText(userSession.getLoginName()
					+ this.getResources().getString(
							R.string.kd_personal_note_defalut_foruser_first)
					+ this.getResources().getString(
							R.string.kd_personal_note_defalut_foruser_second));
			loadingView.setText(R.string.loadingforgetprivalue);
			// executeOnExecutor with the thread pool lets this fetch run alongside other
			// AsyncTasks instead of queueing behind them on the default serial executor.
			privateValueTask = new PrivateValueTask(loadingView);
			privateValueTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
	}

	/**
	 * Dispatches on the tapped view's id; the generate, note, feedback and price branches each
	 * check their preconditions first and return or show a toast when one fails.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns returnCode with result 1 so the caller can tell whether the note was edited;
		// onBackPressed does the same so both exits report alike.
		case R.id.backid: {
			Intent intent = new Intent();
			intent.putExtra(PersonalNoteEditActivity.RETURN_CODE_KEY,
					returnCode);
			setResult(1, intent);
			finish();
			this.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		}
		case R.id.generate_btn:
			// 检查版本
			if (DeviceUtil.getSdkVersion() < 18) {
				// BLE generation needs API 18 or later, so older devices stop here with a toast.
				ToastUtil.showToast(this, getResources().getString(R.string.error_sdk_not_supported));
				return;
			}
			// 检查蓝牙是否打开
			if (!bluetoothAdapter.isEnabled()) {
				// After asking the system to enable Bluetooth the user must tap generate again; if
				// they decline, onActivityResult finishes this screen.
				Intent enableLeIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableLeIntent, REQUEST_ENABLE_BLUETOOTH);
				return;
			}
			// 处理连接状态
			if (bleManager.getState() != 1) {
				// 尝试重连上次连接过的地址
				deviceAddress = userSession.getWantConnectMacAddr();
				// The device is not connected (state 1 means connected), so reconnect to the last
				// saved address; when the connected state arrives, UiHandler calls
				// startGeneration, which carries on from this tap.
				if (deviceAddress != null) {
					ToastUtil.showToast(this, getResources().getString(R.string.isconnecting));
					// The retry counter lives on BleManager and is shared with UiHandler's failure
					// cases, so a fresh user-started connect gets the full retry budget again.
					BleManager.connectRetries = 0; //重连计数器清零
					bleManager.connect(true, deviceAddress);
				} else {
					ToastUtil.showToast(this, getResources().getString(R.string.current_isdisconnect));
					startActivity(new Intent(this, SettingForBleActivity.class));
					this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
				return;
			}
			// Reached only with BLE available, Bluetooth on and the device connected.
			startGeneration();
			break;
		case R.id.share_iv:// 分享
			// The buttons are hidden and the title changed before the screen is captured, then
			// restored after, so the shared screenshot shows the nickname title without the
			// controls.
			shareView.setVisibility(View.GONE);
			backView.setVisibility(View.GONE);
			// 将昵称放入到分享的标题栏
			String nick = userSession.getLoginName();
			if (nick != null) {
				if (nick.length() > 6) {
					// Nicknames longer than six characters are cut, so "abcdefgh" becomes "abcdef"
					// in the title.
					nick= nick.substring(0, 6);
				}
				titleTv.setText(getResources().getString(R.string.share_hero)+nick);
			}
			// 分享截图
			Bitmap bitmap = StringUtil.captureScreen(RemoteControlDetailActivity.this);
			// The bitmap must be written before shareApp runs, since the share sheet reads the
			// image from SHARE_IMAGE_PATH.
			saveShareImage(bitmap);
			shareView.setVisibility(View.VISIBLE);
			backView.setVisibility(View.VISIBLE);
			// The title is only restored when a nickname was set, mirroring the condition under
			// which it was changed.
			if (userSession.getLoginName() != null) {
				titleTv.setText(getResources().getString(R.string.remotecontrols_details));// 还原标题名字
			}
			// 分享
			shareApp();
			break;
		case R.id.content_rl:	
			// A disabled user (status 3 from the server) gets a dialog and cannot open the editor.
			if(userStatus==3){  //当用户被禁用后，提示用户
				new AlertDialogBuilder(this).init()
						.setMessage(getResources().getString(R.string.userstatue_notuse))
						.setPositiveButton(getResources().getString(R.string.ok),
								new OnClickListener() {
									@Override
									public void onClick(View v) {}
			       }).show();
				return;
			}
			if (userSession.getLoginPwd() != null && userSession.getLoginUserId() != null
							&& userSession.getLoginUserIdServerTag() > 0) {
				// The editor is only opened once the private note has loaded with content;
				// otherwise the fetch is restarted so a later tap can succeed.
				if (privateNote != null&& privateNote.getNoteContent() != null) {
					Intent intent = new Intent(RemoteControlDetailActivity.this,PersonalNoteEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("rcontrolprivaluetag", privateNote);
					// The editFlag tells the shared editor which part to edit: 2 for the personal
					// note, 3 for the note content, 4 for the retail price.
					bundle.putInt("editFlag", 3);// 标记从备注界面过来的
					bundle.putInt("LoginUserIDServerTAG",userSession.getLoginUserIdServerTag());
					bundle.putInt("KeyID", keyId);
					intent.putExtras(bundle);
					startActivityForResult(intent, editRequestCode);
					// 进行动画设置，进入和退出
					this.overridePendingTransition(R.anim.push_in,R.anim.push_out);
				} else {
					ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.fail_getprivalue));
					privateValueTask = new PrivateValueTask(loadingView);
					privateValueTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				}
			} else {
				ToastUtil.showToast(getApplicationContext(),getResources().getString(R.string.kd_personal_note_no_login));
			}
			break;
		case R.id.remoteFeedback_rl:
			if(userStatus==3){  //当用户被禁用后，提示用户
				new AlertDialogBuilder(this).init()
						.setMessage(getResources().getString(R.string.userstatue_bebanned))
						.setPositiveButton(getResources().getString(R.string.ok),
								new OnClickListener() {
									@Override
									public void onClick(View v) {}
			       }).show();
				return;
			}
			// 已正常登录才能评论反馈
			if (userSession.getLoginPwd() != null&& userSession.getLoginUserId() != null&& userSession.getLoginUserIdServerTag() > 0) {
				// 有评论才进行展示
				if (privateNote != null&& !privateNote.getFeedbackNote().equals(" ")&& !privateNote.getFeedbackNote().equals("")) {
					// An existing feedback text opens the feedback display screen; an empty one or
					// a single space goes straight to the feedback editor. Both use request code
					// 2, which onActivityResult ignores.
					Intent intent = new Intent(RemoteControlDetailActivity.this,DisplayRemoteFeedbackActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("PartNo", partNo);
					bundle.putInt("LoginUserIDServerTAG",userSession	.getLoginUserIdServerTag());
					bundle.putInt("KeyID", keyId);
					bundle.putString("keyUpTime", keyUpTime);
					bundle.putString("UserNick", userSession.getLoginName());
					bundle.putString("UserIcon", userSession.getLoginUserIcon());
					intent.putExtras(bundle);
					startActivityForResult(intent, 2);
					this.overridePendingTransition(R.anim.push_in,R.anim.push_out);
				} else { // 无评论时，直接执行编辑评论界面
					Intent intent = new Intent(RemoteControlDetailActivity.this,FeedbackNoteEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("PartNo", partNo);
					bundle.putInt("LoginUserIDServerTAG",userSession.getLoginUserIdServerTag());
					bundle.putInt("KeyID", keyId);
					bundle.putString("keyUpTime", keyUpTime);
					bundle.putString("UserNick", userSession.getLoginName());
					bundle.putString("UserIcon", userSession.getLoginUserIcon());
					intent.putExtras(bundle);
					startActivityForResult(intent, 2);
					this.overridePendingTransition(R.anim.push_in,R.anim.push_out);
				}
			} else {
				ToastUtil.showToast(getApplicationContext(),getResources().getString(R.string.kd_feedback_nologin_defalut));
			}
			break;
		case R.id.personalnote_rl:
			if(userStatus==3){  //当用户被禁用后，提示用户
				new AlertDialogBuilder(this).init()
						.setMessage(getResources().getString(R.string.userstatue_notuse))
						.setPositiveButton(getResources().getString(R.string.ok),
								new OnClickListener() {
									@Override
									public void onClick(View v) {}
			       }).show();
				return;
			}
			if (userSession.getLoginPwd() != null&& userSession.getLoginUserId() != null&& userSession.getLoginUserIdServerTag() > 0) {
				if (privateNote != null&& privateNote.getNoteTitle() != null) {
					Intent intent = new Intent(RemoteControlDetailActivity.this,PersonalNoteEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("rcontrolprivaluetag", privateNote);
					bundle.putInt("editFlag", 2);// 标记从备注界面过来的
					bundle.putInt("LoginUserIDServerTAG",userSession.getLoginUserIdServerTag());
					bundle.putInt("KeyID", keyId);
					intent.putExtras(bundle);
					startActivityForResult(intent, editRequestCode);
					this.overridePendingTransition(R.anim.push_in,R.anim.push_out);
				} else {
					ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.fail_getprivalue));
					privateValueTask = new PrivateValueTask(loadingView);
					// Unlike the other fetches this one runs on the default serial executor, so it
					// waits behind any AsyncTask already running there.
					privateValueTask.execute(0);
				}
			} else {
				ToastUtil.showToast(getApplicationContext(), getResources()	.getString(R.string.kd_personal_note_no_login));
			}
			break;
		case R.id.retailprice_rl:
			if (userSession.getLoginPwd() != null&& userSession.getLoginUserId() != null&& userSession.getLoginUserIdServerTag() > 0) {
				// Opens the editor on the price only after the private note has loaded with a
				// price; otherwise the note is fetched again.
				if (privateNote != null&& privateNote.getPrice() != null) {
					Intent intent = new Intent(RemoteControlDetailActivity.this,PersonalNoteEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("rcontrolprivaluetag", privateNote);
					bundle.putInt("editFlag", 4);// 标记从零售价界面过来的
					bundle.putInt("LoginUserIDServerTAG",userSession.getLoginUserIdServerTag());
					bundle.putInt("KeyID", keyId);
					intent.putExtras(bundle);
					startActivityForResult(intent, editRequestCode);
					this.overridePendingTransition(R.anim.push_in,R.anim.push_out);
				} else {
					ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.fail_getprivalue));
					privateValueTask = new PrivateValueTask(loadingView);
					privateValueTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				}
			} else { // 进行提示吐司
				ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.kd_personal_note_defalut));
			}
			break;
		case R.id.wriedgeneration_rl:// 读写器生成
			// Sends the whole buffer with the reader-writer tag, but only while connected; in any
			// other state the tap does nothing.
			commandTag = (byte) 0xBB;
			if (bleManager != null) {
				if (bleManager.getState() == 1) {
					bleManager.sendCommand(BleManager.CMD_GENERATE,buffer, (short) 0, commandTag);
				}
			}
			break;
		case R.id.analogphones_rl:// 仿真手机
			ToastUtil.showToast(getApplicationContext(), "Comming soon");
			break;
		case R.id.advancedsettings_rl:// 高级设置
			// The frequency field is only meaningful when the two marker bytes at 3904 and 3905
			// match the same values startGeneration checks; with no bin loaded the buffer is all
			// zeros and nothing opens.
			if (buffer[3904] == (byte) 0x88 && buffer[3905] == 0x48) {
				float frequency = StringUtil.bytesToFloat(buffer, 3906);
				// Reuses the launching intent, so its extras travel along with the frequency; the
				// result returns under request code 3.
				intent.setClass(RemoteControlDetailActivity.this,FrequencyUpdateActivity.class);
				intent.putExtra("_frequency", frequency);
				startActivityForResult(intent, 3);
				this.overridePendingTransition(R.anim.push_in,R.anim.push_out);
			} 
			break;
		default:
			break;
		}
	}

	/**
	 * 连接状态: 0=连接中 1=已连接 2=无法连接设备 3=失去连接,尝试重连 4=返回码 133 错误 5=返回码 129
	 * @param state  连接状态
	 */
	@Override
	public void onConnectState(int state) {
		// BLE events are forwarded as messages so all view work happens on the main thread; arg1
		// carries the state listed above.
		handler.obtainMessage(101, state, -1).sendToTarget();
	}

	/**
	 * Raw data blocks are not used by this screen.
	 */
	@Override
	public void onDataBlock(byte[] buffer) {

	}

	@Override
	public void onProgress(int progress) {
		// arg1 carries the percentage; UiHandler treats 0 as starting, 1 to 99 as in progress and
		// 100 or more as done.
		handler.obtainMessage(109, progress, -1).sendToTarget();
	}

	@Override
	public void onResponseCode(byte b) {
		// The code byte travels in the message bundle; UiHandler ignores 0 and 91 and shows an
		// error dialog for every other value.
		Message message = handler.obtainMessage(108); // KD 返回码
		Bundle bundle = new Bundle();
		bundle.putByte("responsecode", b);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public void onNfcState(int state) {
		// arg1 carries the NFC state: 1 waiting, 2 found, 3 close the dialog.
		handler.obtainMessage(107, state, -1).sendToTarget();
	}

	@Override
	public void onDataReceived(byte[] buffer, byte byteTag) {
		// The array and its tag travel in the bundle; UiHandler only acts on tag 0x51, which
		// carries the firmware version bytes.
		Message message = handler.obtainMessage(MSG_DATA_RECEIVED);
		Bundle bundle = new Bundle();
		bundle.putByteArray("_byteArray", buffer);
		bundle.putByte("_byteTag", byteTag);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public void onListReceived(ArrayList<String> idList, int listType) {

	}

	/**
	 * 获取用户个性化内容，并将服务器返回的字符串解析后放入到 PrivateNoteBean中
	 */
	private class PrivateValueTask extends LoadingTask {
		/**
		 * Fetches the logged-in user's private note for this keyId: loadData fetches and parses
		 * into privateNote, updateView applies it to the views; the LoadingView passed in is
		 * handed to LoadingTask.
		 */
		public PrivateValueTask(LoadingView loadingview) {
			super(loadingview);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 用于读取数据，进行异步的更新
		@Override
		protected Integer loadData(Integer... params) {
			// Any failure, including a response without the "#|" separator or an exception,
			// returns -1 and leaves privateNote as it was.
			int resultcode = -1;
			// For server tag 35 and keyId 57 the query ends in "?UserID=35&KeyID=57".
			String privateurl = AppConstants.SERVER_URL + "getPriValue.aspx"
					+ "?UserID="
					+ userSession.getLoginUserIdServerTag() 
					+ "&KeyID=" + keyId;
			try {
				String result = HttpUtils.get(privateurl);
				if (result != null && !result.equals("")
						&& result.contains("#|")) {
					// Only the text before the first "#|" is parsed, so "t,a,s,n,0#|x" yields
					// "t,a,s,n,0".
					String jsonString = StringUtil.split(result, "#|")[0];
					// The note is shared with the click handlers, which use a non-null note with
					// the needed part as the sign that loading finished.
					privateNote = parsePrivateValue(jsonString);
					resultcode = 1;
				}
			} catch (Exception e) {
				resultcode = -1;
			}
			return resultcode;
		}

		@Override
		protected void updateView(Integer result) {
			super.updateView(result);
			if (result==1 && privateNote != null) {
				// A blank note leaves the default text set in initViews, except after the editor
				// returned code 2, when the second default string is shown instead.
				if (!privateNote.getPersonalNote().equals(" ")
						&& !privateNote.getPersonalNote().equals("")) { // 如果个性化笔记不为空，就进行更新
					personalNoteTv.setText(privateNote.getPersonalNote());
				}else if(returnCode==2){
					personalNoteTv.setText(getResources().getString(R.string.kd_personal_note_defalut_foruser_second));
				}
				// The user status was set while parsing, so the disabled warning appears right
				// after the note loads.
				if(userStatus==3){  //当用户已被禁用，则提示
					ToastUtil.showToast(RemoteControlDetailActivity.this,getResources().getString(R.string.userstatue_notuse));
				}
				if (!privateNote.getFeedbackNote().equals(" ") // 当反馈评论内容不为空，就进行更新
						&& !privateNote.getFeedbackNote().equals("")) { 
					feedbackNoteTv.setText(privateNote.getFeedbackNote());
				}
				//客户定制号码
				if(!privateNote.getCustomizePartNo().equals(" ") // 当客户定制号码不为空，就进行更新
						&& !privateNote.getCustomizePartNo().equals("")){
					// Same display rule as in initViews, but with the customer part number from
					// the server, which takes over from the one in the intent.
					customizePartNoTv.setText(privateNote.getCustomizePartNo()+"");
					customizePartNoTv.setTextColor(getResources().getColor(R.color.content_color_right));
					kindTv.setText("["+partNo+"]");
					kindTv.setVisibility(View.VISIBLE);
					if(rcBean!=null){
						if((rcBean.getDisplayFlag()).equals("0")){
							kindTv.setTextColor(getResources().getColor(R.color.red));
						}
					}
				}else{
					customizePartNoTv.setText(partNo+"");
					kindTv.setVisibility(View.GONE);
					customizePartNoTv.setTextColor(getResources().getColor(R.color.black));
					if(rcBean!=null){
						if((rcBean.getDisplayFlag()).equals("0")){
							customizePartNoTv.setTextColor(getResources().getColor(R.color.red));
						}
					}
				}
				//客户定制零售价
				if(!privateNote.getPrice().equals("")){
					// An empty price keeps the layout text; otherwise the currency string from
					// resources is put in front of both price views.
					retailPriceBigTv.setText(getResources().getString(R.string.rmb)
							+privateNote.getPrice());
					retailPriceTv.setText(getResources().getString(R.string.rmb)
							+privateNote.getPrice());
				}
			}
		}
	}

	/**
	 * 将服务器响应的字符串按","拆分，各个字段赋值到bean上
	 * 
	 * @param jsonString
	 *            读取的服务器响应的字符串内容
	 * @return bean 包含各个用户内容的bean对象
	 */
	private PrivateNoteBean parsePrivateValue(String jsonString) {
		// Parses comma-separated fields in a fixed order: 0 title, 1 author, 2 subject, 3 personal
		// note, 4 user status, 5 tag, 6 feedback, 7 content, 8 customer part number, 9 price.
		// Fewer than four fields returns an empty bean.
		PrivateNoteBean bean = new PrivateNoteBean();
		// String.split drops trailing empty fields, so "a,b,c,d,,,,," yields only four entries and
		// the later groups are skipped.
		String[] fields = jsonString.split(",");
		if (fields.length >= 4) {
			bean.setNoteTitle(fields[0]);
			if (fields[1] != null) {
				bean.setNoteAuthor(fields[1]);
			}
			// Inside a field "*" stands for a comma and "?" for a space, so "a*b?c" becomes "a,b
			// c".
			if (fields[2] != null) {// 主题内容设置
				// 将信息*替换成英文",",?替换成空格
				String temp = fields[2].replace("*", ",").replace("?", " ");
				bean.setNoteSubject(temp);
			}
			if (fields[3] != null) {
				String temp = fields[3].replace("*", ",").replace("?", " ");
				bean.setPersonalNote(temp);
			}
			// A status that does not parse keeps the previous userStatus, and that value is still
			// stored in the bean.
			if (fields.length >= 5) { // 设置被禁用标记位
				try {
					userStatus = Integer
							.parseInt(fields[4].replace(" ", ""));
				} catch (Exception e) {}
				bean.setUserStatus(userStatus);
			}
			// Each later group is read only when the line is long enough to hold it, so shorter
			// responses still fill the first fields.
			if (fields.length >= 6) {
				// 设置标签路径
				String temp = fields[5].replace("*", ",").replace("?", " ");
				bean.setNoteTag(temp);
			}
			// The feedback text has "*" turned into commas but keeps "?" as is, unlike the content
			// field next to it.
			if (fields.length >= 8) {
				// 评论内容
				bean.setFeedbackNote(fields[6].trim().replace("*", ","));
				String temp = fields[7].replace("*", ",").replace("?", " ");
				bean.setNoteContent(temp);
			}
			// The customer part number is only trimmed, and the price has "*" turned into commas.
			if (fields.length >= 10) {
				//客户定制号码
				bean.setCustomizePartNo(fields[8].trim());
				//客户定制零售价
				bean.setPrice(fields[9].trim().replace("*", ","));
			}
		}
		return bean;
	}

	/**
	 * Dispatches by request code: 1 is the note editor, 2 feedback, 3 frequency settings and
	 * REQUEST_ENABLE_BLUETOOTH the system prompt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:// 个性化笔记编辑界面返回
			switch (resultCode) {
			case 1:
				// Result 1 carries the return code; the note is then fetched again so the views
				// show what the editor saved.
				returnCode = data.getIntExtra(PersonalNoteEditActivity.RETURN_CODE_KEY, 0);
				if (userSession.getLoginPwd() != null
						&& userSession.getLoginUserId() != null
						&& userSession.getLoginUserIdServerTag() > 0) {
					loadingView.setText(R.string.loadingforgetprivalue);
					privateValueTask = new PrivateValueTask(loadingView);
					privateValueTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, 0);
				}
				break;
			case 0:
				break;
			case 2:
				break;
			default:
				break;
			}
			break;
		case 2:
			break;
		case 3:// 高级设置
			//从 FrequencyUpdate 界面返回设置确定后,将频率写入 buffer 中 3906 起的4个字节
			if (resultCode == Activity.RESULT_OK) {
				// The frequency is not written here but through MSG_SET_FREQUENCY, which patches
				// the buffer and shows the confirm dialog if still connected.
				selectedFrequency = data.getFloatExtra("_frequency", 0f);
				handler.sendEmptyMessage(MSG_SET_FREQUENCY);
			}
			break;
		case REQUEST_ENABLE_BLUETOOTH:
			// Declining to turn Bluetooth on closes this screen, since generation cannot go on
			// without it.
			if(requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_CANCELED){
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);   //页面统计 
		if (DeviceUtil.getSdkVersion() >= 18) {
			// The callback is added on resume and removed on pause, so BLE events are only
			// delivered while this screen is in front; events during another screen, such as the
			// frequency editor, are not seen here.
			if (bleManager != null) {
				bleManager.addBleCallback(this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);   //页面统计 
		if (DeviceUtil.getSdkVersion() >= 18) {
			if (bleManager != null) {
				bleManager.removeBleCallback(this);
			}
		}
	}

	/**
	 * Same result and transition as the back button so the caller gets returnCode either way.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra(PersonalNoteEditActivity.RETURN_CODE_KEY,
				returnCode);
		setResult(1, intent);
		finish();
		this.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(helper!=null){
			helper.removeActivity(this);
		}		
		// Running tasks are cancelled so their results are not applied to a closed screen.
		if (checkCodeTask != null&& checkCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
			checkCodeTask.cancel(true);
		}
		if (userKeyTask != null&& userKeyTask.getStatus() == AsyncTask.Status.RUNNING) {
			userKeyTask.cancel(true);
		}
		if (privateValueTask != null
				&& privateValueTask.getStatus() == AsyncTask.Status.RUNNING) {
			privateValueTask.cancel(true);
		}
	}

	/** 执行启动生成 */
	private void startGeneration() {
		// Only official remotes (type "1") can be generated on the phone; every other type gets
		// the make-it-on-a-PC dialog.
		if ("1".equals(kdVersionType)) { // 官方版本
			if (binOnSdCard) {
				// A failed open or read ends here with no message; a successful read leaves the
				// byte count in bytesRead.
				if(readBinFile(binFile.getAbsolutePath(),false)){
					// A file of any length other than 4096, for example 3000 bytes, counts as
					// damaged and a fresh download is offered.
					if (bytesRead == BUFFER_SIZE) {
						 // 有此标记信息才能匹配,否则要用电脑.
						if (buffer[3904] == (byte) 0x88 && buffer[3905] == (byte) 0x48) {
							handler.sendEmptyMessage(MSG_SHOW_BLUE_DIALOG);   //蓝色，开始匹配
						} else {
							handler.sendEmptyMessage(MSG_SHOW_GRAY_DIALOG); // 灰色模式，不支持,必须用电脑匹配
						}
					} else {
						ToastUtil.showToast(getApplicationContext(),getResources().getString(R.string.EC_ERROR_KDBIN));
						handler.sendEmptyMessage(MSG_ASK_DOWNLOAD);// 下载 KD bin文件
					}
				}
			} else {// 如果bin不在sd卡中，则试图下载得到				
				handler.sendEmptyMessage(MSG_ASK_DOWNLOAD); // 下载 KD bin文件
			}
		} else {
			handler.sendEmptyMessage(MSG_MAKE_BY_PC);      //提示用电脑执行匹配任务
		}
	}

	/**
	 * Runs on the main looper and routes every event of this screen; messages that arrive after
	 * the activity is destroyed are dropped.
	 */
	private static class UiHandler extends Handler {
		RemoteControlDetailActivity activity = null;
		WeakReference<RemoteControlDetailActivity> activityRef;

		/**
		 * The activity is read from the weak reference once, here, and that field is what
		 * handleMessage uses.
		 */
		public UiHandler(RemoteControlDetailActivity sActivity) {
			activityRef = new WeakReference<RemoteControlDetailActivity>(
					sActivity);
			activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// isDestroyed needs API 17; every dialog and view update below depends on the activity
			// being alive.
			if (activity != null && !activity.isDestroyed()) {
				switch (msg.what) {
				case MSG_SHOW_BLUE_DIALOG:
					// A bin with the marker bytes gets the blue dialog; without them the gray one,
					// as startGeneration decides.
					new ConfirmDialog(activity).attach(activity).setColor(activity.getResources().getColor(R.color.blue_new)).show();
					break;
				case MSG_SHOW_GRAY_DIALOG:
					new ConfirmDialog(activity).attach(activity).setColor(activity.getResources().getColor(R.color.gray)).show();
					break;
				case MSG_SET_FREQUENCY: {
					//将设置的频率写入 buffer 中 3906 起的4个字节
					//若连接上了蓝牙，就显示确认框
					byte[] buf = StringUtil.floatToBytes(activity.selectedFrequency);
					System.arraycopy(buf, 0, activity.buffer, 3906, 4);
					if (activity.bleManager.getState() == 1) {
						new ConfirmDialog(activity).attach(activity).setColor(activity.getResources().getColor(R.color.blue_new)).show();
					}
					break;
				}
				case MSG_ASK_DOWNLOAD: // 需要下载标准的固件做匹配使用
					new AlertDialogBuilder(activity).init()
							.setCancelable(false)
							.setMessage(activity.getResources().getString(R.string.EC_DOWN_BIN))
							.setPositiveButton(activity.getResources().getString(R.string.down),
			                   new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The download runs on a new thread because it is blocking
										// network and file work; its result comes back as a
										// message so the follow-up runs on the main thread.
										new Thread(new Runnable() {
											public void run() {
												if (activity.downloadBin()) {
													activity.handler.sendEmptyMessage(MSG_BIN_READY);
												} else {
													activity.handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED); // bin下载失败，提示
												}
											}
										}).start();
									}
								})
							.setNegativeButton(activity.getResources().getString(R.string.cancel), new android.view.View.OnClickListener() {
				        
								@Override
								public void onClick(View v) {}
							})
							.show();
					break;
				// Same download as MSG_ASK_DOWNLOAD, but a success only refreshes the bin status
				// through MSG_UPDATE_DONE instead of restarting generation.
				case MSG_ASK_DOWNLOAD_UPDATE:
					new AlertDialogBuilder(activity).init().setCancelable(false).setTitle("")
							.setMessage(activity.getResources().getString(R.string.EC_DOWN_BIN)) 
							.setPositiveButton(activity.getResources().getString(R.string.down),
			        	   new android.view.View.OnClickListener() {
								public void onClick(View v) {
									new Thread(new Runnable() {
										public void run() {
											if (activity.downloadBin()) {
												activity.handler.sendEmptyMessage(MSG_UPDATE_DONE);
											} else {
												activity.handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED); // bin下载失败，提示
											}
										}
									}).start();
								}
							}) 
							.setNegativeButton(activity.getResources().getString(R.string.cancel), 		
							      new android.view.View.OnClickListener() {
											public void onClick(View v) {}
						       }).show();
					break;
				case MSG_UPDATE_DONE:  //更新完毕
					ToastUtil.showToast(activity, activity.getResources().getString(R.string.haveupdata));
					// The status is taken from the file on disk rather than from the download
					// result.
					if (activity.binFile.exists()) {
						activity.binOnSdCard = true;
						activity.binStatusTv.setText(activity.getResources().getString(R.string.bin_onsdcard));
					} else {
						activity.binOnSdCard = false;
						activity.binStatusTv.setText(activity.getResources().getString(R.string.bin_notonsdcard));
					}
					break;
				case MSG_BIN_READY: // bin 下载就绪
					// The download wrote to binFile's path, so checking existence here brings
					// binOnSdCard in line before generation is retried.
					if (activity.binFile.exists()) {
						activity.binOnSdCard = true;
						activity.binStatusTv.setText(activity.getResources().getString(R.string.bin_onsdcard));
					} else {
						activity.binOnSdCard = false;
						activity.binStatusTv.setText(activity.getResources().getString(R.string.bin_notonsdcard));
					}
					// Re-runs the whole check, which rereads the file and offers the download
					// again if it is still not 4096 bytes.
					activity.startGeneration();
					break;
				case MSG_DOWNLOAD_FAILED:
					ToastUtil.showToast(activity, activity.getResources().getString(R.string.EC_ERROR_DOWN_KDBIN));
					break;
				case MSG_MAKE_BY_PC:
					new AlertDialogBuilder(activity).init()
							.setTitle("")
							.setCancelable(false)
							.setMessage(activity.getResources().getString(R.string.MakeKDByPC))
							.setPositiveButton(activity.getResources().getString(R.string.konwn_it),
			                   new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {}
			       }).show();
					break;
				case MSG_COUNTDOWN_TICK:
					// With 30 seconds at the start and ticks from time 0 every second, the count
					// reaches 1 after 29 ticks and the 30th tick, about 29 seconds in, tears down
					// the countdown, the NFC dialog and the connection.
					if (activity.countdownSeconds > 1) {
						activity.countdownSeconds--;
					} else {
						if (activity.countdownTimer != null) {
							activity.countdownTimer.cancel();
							activity.countdownTimer = null;
						}
						if (activity.countdownTask != null) {
							activity.countdownTask.cancel();
							activity.countdownTask = null;
						}
						if (activity.nfcDialog != null) {
							activity.nfcDialog.dismiss();
							activity.nfcDialog = null;
						}
						if (activity.bleManager != null) {
							activity.bleManager.disconnect();
						}
					}
					break;
				// The timeout only shows a toast and closes the loading dialog; the connection
				// attempt itself is not stopped here.
				case MSG_CONNECT_TIMEOUT:
					ToastUtil.showToast(activity, activity.getResources().getString(R.string.unable_connect_timeout));						
					if (activity.handler != null) {
						activity.handler.removeCallbacks(activity.connectTimeoutRunnable);
					}
					if (activity.loadingDialog != null &&activity.loadingDialog.isShowing()) {
						activity.loadingDialog.dismiss();
					}
					break;
				case MSG_DATA_RECEIVED: {
					Bundle bundle = msg.getData();
					byte[] buf = bundle.getByteArray("_byteArray");
					byte byteTag = bundle.getByte("_byteTag", (byte) 0x00);
					// Tag 0x51 carries the firmware version in the first four bytes, least
					// significant part first.
					if (byteTag == (byte) 0x51) {
						activity.currentFirmware = String.format("%02x", buf[3]) + "."
								+ String.format("%02x", buf[2]) + "."
								+ String.format("%02x", buf[1]) + "."
								+ String.format("%02x", buf[0]);
						// 先判断能否做仿真手机
						String[] versionParts = activity.currentFirmware.split("\\.");
						int currentThk = 0;
						try {
							// The last part is parsed as decimal text from hex digits: "09" gives
							// 9 and "10" gives 10, while "0a" fails and counts as 0, below the
							// threshold.
							currentThk = Integer.parseInt(versionParts[3]);
						} catch (Exception e) {
							currentThk = 0;
						}
						// 9 以上的固件才能做仿真机
						if (currentThk >= 9) {
							// Firmware 9 or higher sends the buffer with the 0xAA tag, which makes
							// the progress handler open AnalogPhonesActivity at 100%.
							activity.commandTag = (byte) 0xAA;
							if (activity.bleManager != null) {
								if (activity.bleManager.getState() == 1) {
									activity.bleManager.sendCommand(BleManager.CMD_GENERATE,activity.buffer, (short) 0x00, activity.commandTag);
								}
							}
						} else {// 小于 9
							// Older firmware gets a dialog that starts the server version check.
							if (activity.handler!=null) {
								activity.handler.sendEmptyMessage(MSG_COPY_ANALOG_FIRMWARE);
							}
						}
					}
					break;
				}
				case MSG_NEW_FIRMWARE:
					new AlertDialogBuilder(activity)
							.init()
							.setTitle(activity.getResources().getString(R.string.findnewfw))
							.setMessage(activity.getResources().getString(R.string.newfw_tips))
							.setCancelable(false)
							.setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The update screen opens only while still connected; it
									// receives both the device version and the four-part server
									// version.
									if (activity.bleManager!=null && activity.bleManager.getState() == 1) {
										if (activity.intent == null) {
											activity.intent = new Intent();
										}
										// Reuses the activity's intent field, creating it only if
										// it is missing.
										activity.intent.setClass(activity, FwUpdateActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("_currentfir", activity.currentFirmware);
										bundle.putString("_netfir", activity.netFirmwareFull);
										activity.intent.putExtras(bundle);
										activity.startActivity(activity.intent);
										activity.overridePendingTransition(R.anim.push_in,R.anim.push_out);
									} else {
										ToastUtil.showToast(activity, activity.getResources().getString(R.string.not_connected));
									}
								}
							})
							.setNegativeButton(activity.getResources().getString(R.string.cancel), new View.OnClickListener() {
								@Override
								public void onClick(View v) {}
							}).show();
					break;
				case MSG_COPY_ANALOG_FIRMWARE:
					// 后台去拿服务器上固件的信息
					new AlertDialogBuilder(activity)
							.init()
							.setTitle(activity.getResources().getString(R.string.analogphones))
							.setMessage(activity.getResources().getString(R.string.fwforcopymake))
							.setCancelable(false)
							.setPositiveButton(activity.getResources().getString(R.string.ok),
									new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A running check is cancelled first so only one result
									// reaches the handler.
									if (activity.firmwareTask != null && activity.firmwareTask.getStatus() == AsyncTask.Status.RUNNING) {
										activity.firmwareTask.cancel(true);
									}
									activity.firmwareTask = activity.new FirmwareTask();
									activity.firmwareTask.execute(0);
								}
							})
							.show();
					break;
				case MSG_NEW_FIRMWARE_BELOW_SIX: // 发现BLE固件新版本，但当前固件小于6,提示升级
					// Below version 6 the user is only informed; no update screen is offered.
					new AlertDialogBuilder(activity).init()
							.setTitle(activity.getResources().getString(R.string.findnewfw))
							.setMessage(activity.getResources().getString(R.string.newfw_tips_belowsix))
							.setCancelable(false)
							.setPositiveButton(activity.getResources().getString(R.string.ok),
							new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {}
			       }).show();
					break;
				case 108: // KD 返回码
					// The code is a signed byte, so device values above 127 arrive negative and
					// fall to the unknown-error text.
					Bundle b = msg.getData();
					byte code = b.getByte("responsecode", (byte) 0x00);
					// Codes 0 and 91 are ignored; anything else aborts the run by closing the
					// progress and NFC dialogs and the countdown before showing the error.
					switch (code) {
					case 0:
						break;
					case 91:
						break;
					default:
						if (activity.productDialog != null && activity.productDialog.isShowing()) {
							activity.productDialog.dismiss();
							activity.productDialog = null;
						}
						if (activity.countdownTimer != null) {
							activity.countdownTimer.cancel();
							activity.countdownTimer = null;
						}
						if (activity.countdownTask != null) {
							activity.countdownTask.cancel();
							activity.countdownTask = null;
						}
						if (activity.nfcDialog != null && activity.nfcDialog.isShowing()) {
							activity.nfcDialog.dismiss();
							activity.nfcDialog = null;
						}
						// The error dialog is created once and reused, and only its message
						// changes with each code; pressing exit clears the field so the next error
						// builds a new one.
						if (activity.errorDialog == null) {
							activity.errorDialog = new AlertDialogBuilder(
									activity)
									.init()
									.setCancelable(false)
									.setTitle(
											activity.getResources().getString(R.string.error))
									.setMessage("")
									.setPositiveButton(
											activity.getResources().getString(R.string.exit),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													activity.errorDialog = null;
												}
											});
							activity.errorDialog.show();
						}
						if (activity.errorDialog != null) {// 根据返回码来显示提醒字符
							switch (code) {
							case 1:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTOPEN));
								break;
							case 2:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTSETTING));
								break;
							case 3:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORESPONSE));
								break;
							case 4:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FORMAT));
								break;
							case 5:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CRC));
								break;
							case 6:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_STR));
								break;
							case 7:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_REPLY));
								break;
							case 8:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FUC));
								break;
							case 9:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LICENSE));
								break;
							case 10:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILE));
								break;
							case 11:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILEMAX));
								break;
							case 12:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CMD));
								break;
							case 13:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_PARAMETERSDATA));
								break;
							case 14:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_MAX));
								break;
							case 15:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORMAL));
								break;
							case 17:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOKD));
								break;

							case 19:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_POINT_LESS));
								break;
							case 20:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_KD_SAVE));
								break;
							case 21:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LOCKED));
								break;
							case 22:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOPLIC));
								break;
							case 23:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_HIGH));
								break;
							case 24:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_LOW));
								break;
							case 25:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_LIMIT));
								break;
							case 27:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_BATTERY));
								break;
							case 29:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_A));
								break;
							case 30:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NA));
								break;
							case 31:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_ERROR));
								break;
							case 39:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_REMOTE_ERROR));
								break;
							case 59:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NEWREMOTE));
								break;
							case 60:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_RF60_SERIES3));
								break;
							case 88:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_CONNECT_WIRELESS));
								break;
							case 89:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NOFIND_WIRELESS));
								break;
							case 90:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_IDENTITY_WIRELESS));
								break;
							case 91:
								break;
							case 92:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
								break;
							// Codes without their own text, such as 16, 18, 26 or 28, show the
							// generic unknown-error message.
							default:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_unknown_error));
								break;
							}
						}
						break;
					}
					break;
				case 109: // 生成进度
					int progress = msg.arg1;
					// The progress dialog is created on the first progress message and reused
					// until exit is pressed, an error closes it, or the 0xAA path dismisses it.
					if (activity.productDialog == null) {
						activity.productDialog = new AlertDialogBuilder(activity)
								.init()
								.setCancelable(false)
								.setTitle("")
								.setMessage("")
								.setPositiveButton(
											activity.getResources().getString(R.string.exit),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													activity.productDialog = null;
												}
											});
						activity.productDialog.show();
					}
					if (activity.productDialog != null) {
						// 0 shows the start text and 1 to 99 the percentage, so 42 shows the
						// progress text followed by "42%".
						if (progress < 100) { // 没完成
							if (progress == 0) {
								if (activity.productDialog != null) {
									activity.productDialog.setMessage(activity.getResources().getString(R.string.EC_PRODUCT_PROGRESS_START));
								}
							} else {
								if (activity.productDialog != null) {
									activity.productDialog.setMessage(activity.getResources().getString(R.string.EC_PRODUCT_PROGRESS) + progress	+ "%");
								}
							}
						} else {   //生成完成					
							if (activity.productDialog != null) {
								activity.productDialog.setMessage(activity.getResources().getString(R.string.EC_PRODUCT_SUCCESS));
							}
							try {
								// If creating or starting the player fails, the catch frees any
								// player and clears the field, so no completion listener is
								// attached.
								activity.mediaPlayer=MediaPlayer.create(activity, R.raw.opendoor);
								activity.mediaPlayer.setLooping(false);
								activity.mediaPlayer.start();
							} catch (Exception e) {
								if(activity.mediaPlayer!=null){
									activity.mediaPlayer.release();
									activity.mediaPlayer=null;
								}
							}
							if(activity.mediaPlayer!=null){
								// The player is freed when playback ends and the field is cleared.
								activity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.reset();    
									    mp.release();    
									    if (activity.mediaPlayer!=null) {
											activity.mediaPlayer.release();
											activity.mediaPlayer=null;
										}
									}
								});
							}
							// The 0xAA path opens the analog phones screen and returns before the
							// key is recorded or uploaded.
							if (activity.commandTag == (byte) 0xAA) { // 仿真手机模式
								if (activity.productDialog != null && activity.productDialog.isShowing()) {
									activity.productDialog.dismiss();
									activity.productDialog = null;
								}
								Intent intent = new Intent();
								intent.setClass(activity, AnalogPhonesActivity.class);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.push_in,R.anim.push_out);
								return;
							}
							/**记录已生成的遥控器 KeyID**/
							String matRemoteStringV = activity.userSession.getMatRemote();
							if (matRemoteStringV != null&& !matRemoteStringV.equals("")) {
								matRemoteStringV += ",";
								matRemoteStringV += (activity.keyId);
								activity.userSession.setMatRemote(matRemoteStringV);
							} else {
								activity.userSession.setMatRemote(String.valueOf(activity.keyId));
							}
							if (activity.checkCodeTask != null && activity.checkCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
								activity.checkCodeTask.cancel(true);
							}
							// 获取校验码
							activity.checkCodeTask = activity.new CheckCodeTask();
							activity.checkCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
						}
					}
					break;
				case 107: // 显示Nfc提示框
					// The NFC dialog is built only when the manager reports NFC ready; without it
					// every NFC state message is ignored.
					if (activity.nfcDialog == null) {
						if (activity.bleManager.isNfcReady()) {
							activity.nfcDialog = new AlertDialogBuilder(activity)
									.init()
									.setCancelable(false)
									.setTitle(
											activity.getResources().getString(R.string.EC_NFC))
									.setMessage("")
									.setPositiveButton(
											activity.getResources().getString(R.string.exit),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (activity.countdownTimer != null) {
														activity.countdownTimer.cancel();
														activity.countdownTimer = null;
													}
													if (activity.countdownTask != null) {
														activity.countdownTask.cancel();
														activity.countdownTask = null;
													}
													activity.nfcDialog = null;
													if (activity.bleManager != null) {
														activity.bleManager.disconnect();
													}
												}
											});
							activity.nfcDialog.show();
							// nfcState is reset to 0 so the first state 1 message on a new dialog
							// starts the countdown.
							activity.nfcState = 0;
						}
					}
					if (activity.nfcDialog != null) {
						switch (msg.arg1) {
						case 1: // 等待NFC连接
							if (activity.nfcState != 1) {
								activity.nfcState = 1;
								// The countdown starts from 30 seconds.
								activity.countdownSeconds = 30;
								if (activity.countdownTimer != null) {
									activity.countdownTimer.cancel();
									activity.countdownTimer = null;
								}
								if (activity.countdownTask != null) {
									activity.countdownTask.cancel();
									activity.countdownTask = null;
								}
								activity.countdownTimer = new Timer();
								activity.countdownTask = activity.new CountdownTask();
								// The task runs on the Timer's own thread every second and only
								// posts ticks, so the count itself changes on the main thread.
								activity.countdownTimer.scheduleAtFixedRate(activity.countdownTask, 0, 1000);
							}
							// The seconds in the text are the value at the time of this message.
							activity.nfcDialog.setTitle(" ");
							activity.nfcDialog.setMessage(activity.getResources().getString(R.string.cannot_find_kd_nfc)
									+ "\r\n" + activity.countdownSeconds
									+ activity.getResources().getString(R.string.find_kd_nfc_countdown));
							break;
						case 2: // 已找到 NFC
							// Finding the NFC stops the countdown so the dialog stays up while the
							// user presses the key.
							activity.nfcState = 2;
							if (activity.countdownTimer != null) {
								activity.countdownTimer.cancel();
								activity.countdownTimer = null;
							}
							if (activity.countdownTask != null) {
								activity.countdownTask.cancel();
								activity.countdownTask = null;
							}
							activity.nfcDialog.setTitle(activity.getResources().getString(R.string.find_kd_nfc));
							activity.nfcDialog.setMessage(activity.getResources().getString(R.string.press_key_nfckd));
							break;
						case 3: // 关闭提示框
							// State 3 tears down the countdown and the dialog and leaves the
							// connection open.
							activity.nfcState = 3;
							if (activity.countdownTimer != null) {
								activity.countdownTimer.cancel();
								activity.countdownTimer = null;
							}
							if (activity.countdownTask != null) {
								activity.countdownTask.cancel();
								activity.countdownTask = null;
							}
							if (activity.nfcDialog != null) {
								activity.nfcDialog.dismiss();
								activity.nfcDialog = null;
							}
							break;
						default:
							break;
						}
					}
					break;
				case 101:
					switch (msg.arg1) {
					case 0:
						ToastUtil.showToast(activity, activity.getResources().getString(R.string.connecting));
						if (activity.handler != null) {
							activity.handler.removeCallbacks(activity.connectTimeoutRunnable);
						}
						// Any earlier timeout is removed first, so each connecting state restarts
						// the 15 second window.
						activity.handler.postDelayed(activity.connectTimeoutRunnable, 15000);
						if (activity.loadingDialog != null && !activity.loadingDialog.isShowing()) {
							activity.loadingDialog.show();
						}
						break;
					case 1:
						ToastUtil.showToast(activity, activity.getResources().getString(R.string.connected));
						if (activity.handler!=null) {
							activity.handler.removeCallbacks(activity.connectTimeoutRunnable);
						}
						if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
							activity.loadingDialog.dismiss();
						}
						// Every successful connect calls startGeneration, so a connect started by
						// the generate button goes on to the bin check automatically.
						activity.startGeneration();
						break;
					case 2:
						ToastUtil.showToast(activity, activity.getResources().getString(R.string.unable_connect_device));						
						if (activity.handler!=null) {
							activity.handler.removeCallbacks(activity.connectTimeoutRunnable);
						}
						if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
							activity.loadingDialog.dismiss();
						}
						// Retries while the shared counter is 4 or less: starting from 0 that
						// allows five more connects, after which failures only show the toast.
						if (activity.deviceAddress!=null && activity.bleManager != null && BleManager.connectRetries <= 4) {
							BleManager.connectRetries += 1;
							activity.bleManager.connect(true, activity.deviceAddress);
						}
						break;
					case 3:
						// A disconnect report is ignored when the manager already says it is
						// connected again.
						if (activity.bleManager != null) {
							if (activity.bleManager.getState() == 1) {
								break;
							}
						}						
						if (activity.handler!=null) {
							activity.handler.removeCallbacks(activity.connectTimeoutRunnable);
						}
						if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
							activity.loadingDialog.dismiss();
						}
						// Uses the same budget as case 2 but reads the saved address again; once
						// it is spent the counter is reset to 0 so a later loss starts with a full
						// budget.
						if (BleManager.connectRetries <= 4) {
							BleManager.connectRetries += 1;
							activity.deviceAddress = activity.userSession.getWantConnectMacAddr();
							if (activity.deviceAddress != null) {
								ToastUtil.showToast(activity, activity.getResources().getString(R.string.keep_kd_on));
								if (activity.bleManager != null) {
									activity.bleManager.connect(true, activity.deviceAddress);
								}
							}
						} else {
							BleManager.connectRetries = 0;
							ToastUtil.showToast(activity, activity.getResources().getString(R.string.unable_connect_timeout));
						}
						break;
					case 4:
						// States 4 and 5 only show a toast for the matching return code.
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
	}

	/**
	 * Runs on the Timer thread and only posts MSG_COUNTDOWN_TICK, leaving the counting to
	 * UiHandler on the main thread.
	 */
	private class CountdownTask extends TimerTask {

		@Override
		public void run() {
			handler.sendEmptyMessage(MSG_COUNTDOWN_TICK);
		}
	}

	/**
	 * Fetches the server firmware version and compares it with currentFirmware, which the data
	 * handler must have filled first.
	 */
	private class FirmwareTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return fetchFirmwareVersion(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleFirmwareVersion(result);
		}

		/**
		 * Returns 1 only when the response has "#|" and non-empty text before it; that text is
		 * stored in netFirmware.
		 */
		protected Integer fetchFirmwareVersion(Integer... params) {
			int resultcode = -1;
			try {
				String firmwareUrl = AppConstants.SERVER_URL + "FireVerPage.aspx";
				String httpResult = HttpUtils.get(firmwareUrl);
				// For a response "3.12#|" netFirmware becomes "3.12".
				if (httpResult != null && !httpResult.equals("")
						&& httpResult.contains("#|")) {
					String answer = StringUtil.split(httpResult, "#|")[0];
					netFirmware = answer;
					if (netFirmware != null && !netFirmware.equals("")) {
						resultcode = 1;
					}
				}
			} catch (Exception e) {
				resultcode = -1;
			}
			return resultcode;
		}

		protected void handleFirmwareVersion(Integer result) {
			// The comparison runs after the background fetch, on the main thread, and does nothing
			// for a cancelled task.
			super.onPostExecute(result);
			if (result==1) {
				if (isCancelled()) {
					return;
				}
				// With currentFirmware still empty it splits into one part and fails the length
				// test, so no dialog is shown.
				if (netFirmware != null && netFirmware.contains(".")	&& currentFirmware!=null) {
					String[] netParts = netFirmware.split("\\.");
					String[] currentParts = currentFirmware.split("\\.");
					if (netParts.length >= 2 && currentParts.length >= 4) {
						// 用当前固件的中间两段拼出完整的网络固件版本号
						netFirmwareFull = netParts[0] + "."+ currentParts[1] + "." + currentParts[2] + "." + netParts[1];
						int netThk = 0;
						int currentThk = 0;
						try {
							netThk = Integer.parseInt(netParts[1]);
							currentThk = Integer.parseInt(currentParts[3]);
							// Only a strictly higher server number counts as an update; a part
							// that does not parse skips the comparison.
							if (netThk > currentThk) {
								// 需要有更新
								if (currentThk >= 6) {
									//发现新版本弹框
									if (handler!=null) {
										handler.sendEmptyMessage(MSG_NEW_FIRMWARE);
									}
								} else { // 小于 6
									if (handler!=null) {
										handler.sendEmptyMessage(MSG_NEW_FIRMWARE_BELOW_SIX);
									}
								}
							}
						} catch (NumberFormatException e) {}
					}
				}
			}
		}
	}

	/**
	 * Reads one file into buffer with a single read call, from the app's assets or from a file
	 * path, and returns true whenever opening and reading succeed, even for a short read.
	 */
	private boolean readBinFile(String fileName, boolean isFromAssets) {
		boolean resultcode = false;
		try {
			 InputStream  reader;  //定义输入流，
			if (isFromAssets) {
				reader=getAssets().open(fileName);
			} else {
				File binFile = new File(fileName);
				reader=new FileInputStream(binFile);
			}
			try {
				// A single read may return fewer bytes than the file holds; the caller checks
				// bytesRead against 4096 and treats a short count as a bad file.
				bytesRead = reader.read(buffer, 0, buffer.length);
			} finally {
				reader.close();
			}
			resultcode = true;
		} catch (IOException e) {
			// On failure bytesRead keeps its previous value and false is returned.
			System.out.println("File open failed: " + fileName + "\n");
		}
		return resultcode;
	}

	private class CheckCodeTask extends AsyncTask<Integer, Integer, Integer> {
		public CheckCodeTask() {
			// The user id is chosen on the main thread when the task is created and stored in the
			// activity field that UserKeyTask later copies.
			userId = userSession.getLoginUserIdServerTag();
			if (userSession.getLoginPwd() == null
					|| userSession.getLoginUserId() == null) {
				userId = 21;// 未登录时使用默认用户ID
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return fetchCheckCode(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleCheckCodeResult(result);
		}

		protected Integer fetchCheckCode(Integer... params) {
			int resultcode = -1;
			// For user 21 and keyId 57 the query is "?UserID=21&KeyID=57&chkType=3&iOS=0".
			String checkCodeUrl = AppConstants.SERVER_URL + "getchkcode.aspx" + "?UserID=" + userId
					+ "&KeyID=" + keyId + "&chkType=3" + "&iOS=0";
			try {
				String httpResult = HttpUtils.get(checkCodeUrl);
				// Whatever comes before the first "#|" becomes checkCode; a response without the
				// separator leaves checkCode unchanged and returns -1.
				if (httpResult != null && httpResult.contains("#|")) {
					String answer = StringUtil.split(httpResult, "#|")[0];
					checkCode = answer;
					resultcode = 1;
				}
			} catch (Exception e) {
				resultcode = -1;
			}
			return resultcode;
		}

		protected void handleCheckCodeResult(Integer result) {
			super.onPostExecute(result);
			// The server codes "-1", "1", "2" and "3" only log a message; any other text is taken
			// as a real check code and starts the upload.
			if (result == 1) {
				// 对 checkCode 进行解析
				if (checkCode.equals("-1")) { // 服务器异常
					Log.i(LOG_TAG, getResources().getString(R.string.server_error));
				} else if (checkCode.equals("1")) { // userID is not existed
					Log.i(LOG_TAG,getResources().getString(R.string.userId_notexit));
				} else if (checkCode.equals("2")) { // 指定的KEYID不存在
					Log.i(LOG_TAG,getResources().getString(R.string.remote_notexit));
				} else if (checkCode.equals("3")) { // 超过请求限制
					Log.i(LOG_TAG,getResources().getString(R.string.chkCode_linmit));
				} else {
					// 上传已生成的遥控器记录
					userKeyTask = new UserKeyTask();
					userKeyTask.execute(0);
				}
			} else {
				// A failed request only closes the loading dialog if it is showing; the list is
				// kept for a later upload.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Uploads the stored list of generated key ids with the check code; a success clears the list
	 * so the next upload carries only new keys.
	 */
	private class UserKeyTask extends AsyncTask<Integer, Integer, Integer> {
		String icoLink = "";
		String userNick = "";
		/**
		 * Initialised from the activity's user id when the task is created, which follows
		 * CheckCodeTask's choice.
		 */
		String userId = String.valueOf(RemoteControlDetailActivity.this.userId);

		public UserKeyTask() {
			// Without a login the default user "21" and the nickname "No Login" are sent; a
			// logged-in user with a positive id sends their icon and nickname.
			if (userSession.getLoginPwd() == null
					|| userSession.getLoginUserId() == null) {
				userId = "21";
				icoLink = "";
				userNick = "No Login";
			} else if (RemoteControlDetailActivity.this.userId > 0) {
				icoLink = userSession.getLoginUserIcon();
				userNick = userSession.getLoginName();
				if (userNick != null) {
					// "#", "," and "|" are removed from the nickname since this code uses "#|" and
					// "," as separators in server text.
					userNick = userNick.replace("#", "").replace(",", "")
							.replace("|", "");
				}
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return uploadUserKeys(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleUserKeysResult(result);
		}

		protected Integer uploadUserKeys(Integer... params) {
			int resultcode = -1;
			// The whole stored list is sent, so keys from earlier failed uploads go along with the
			// new one.
			String keyIdLst = userSession.getMatRemote();
			String url = AppConstants.SERVER_URL + "editUseKeyLst.aspx";
			List<NameValuePair> namevaluePairs = new ArrayList<NameValuePair>();
			namevaluePairs.add(new BasicNameValuePair("UserID", userId));
			namevaluePairs.add(new BasicNameValuePair("chkCode", checkCode));
			namevaluePairs.add(new BasicNameValuePair("iOS", String.valueOf(0)));
			namevaluePairs.add(new BasicNameValuePair("UserNick", userNick));
			namevaluePairs.add(new BasicNameValuePair("icoLink", icoLink));
			namevaluePairs.add(new BasicNameValuePair("KeyIDLst", keyIdLst));

			String result;
			try {
				result = HttpUtils.httpPost(url, namevaluePairs);
				// As with the other requests, only the text before the first "#|" is kept as the
				// result.
				if (result != null && result.contains("#|")) {
					String answer = StringUtil.split(result, "#|")[0];
					uploadResult = answer;
					resultcode = 1;
				}
			} catch (Exception e) {
			}
			return resultcode;
		}

		protected void handleUserKeysResult(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				int resultCode=0;
				try{
					// A result that is not a number ends the task silently and keeps the list.
					resultCode=Integer.parseInt(uploadResult); 
				}catch(Exception e){
					return;
				}
				switch (resultCode) {
				case -1:// ..与服务器异常错误
					Log.d(LOG_TAG,
							getResources().getString(R.string.server_error));
					break;
				case 0: // ...上传成功，清理记录
					if (userSession != null) {
						// Only result 0 clears the stored list; every other code logs and keeps it
						// so it is sent again next time.
						userSession.setMatRemote("");
					}
					break;
				case 1:
					Log.d(LOG_TAG,
							getResources().getString(R.string.userId_notexit));
					break;
				case 2:
					Log.d(LOG_TAG,
							getResources()
									.getString(R.string.remote_notexit));
					break;
				case 3:// ...chkCode不正确
					Log.d(LOG_TAG,
							getResources().getString(R.string.chkCode_error));
					break;
				case 4:// ..chkCode超过有效时间
					Log.d(LOG_TAG,
							getResources().getString(R.string.chkCode_timeout));
					break;
				default:
					Log.i(LOG_TAG, getResources().getString(R.string.server_error));
					break;
				}
			} else {
				Log.i(LOG_TAG, getResources().getString(R.string.server_error));
			}
		}
	}

	/**
	 * 执行下载动作
	 * 
	 * @return 下载是否成功
	 */
	private boolean downloadBin() {
		// Runs on a worker thread started from UiHandler and returns true only after the whole
		// body has been written to the bin path.
		boolean resultcode = false;
		String keyFireUrl = AppConstants.SERVER_URL + "kdimg/codeData/KeyID.bin";
		// For keyId 57 this gives SERVER_URL + "kdimg/codeData/57.bin".
		String downloadUrl = keyFireUrl.replaceAll("KeyID", String.valueOf(keyId));
		// The file name is the URL tail after the last "/", "57.bin" here, which matches binFile
		// in initViews.
		String fileName = downloadUrl.substring(
				downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
		HttpClient client = new DefaultHttpClient();
		// Connect and read timeouts of 10 seconds each keep a stalled download from holding the
		// thread forever.
		client.getParams().setParameter("http.connection.timeout", 10000);
		client.getParams().setParameter("http.socket.timeout", 10000);
		HttpGet get = new HttpGet(downloadUrl);
		HttpResponse response;
		FileOutputStream fileOutputStream = null;
		try {
			response = client.execute(get);
			// Any status other than 200 returns false before anything is written, and the finally
			// block still shuts the client down.
			if (response.getStatusLine().getStatusCode() != 200) { // 出错的应答不是 bin 文件
				return resultcode;
			}
			HttpEntity entity = response.getEntity();
			InputStream inputStream = entity.getContent();
			if (inputStream != null) {
				File dir = new File(Environment.getExternalStorageDirectory()+"/KeyDiyEntry/");
				if (!dir.exists()) {
					dir.mkdir();
				}
				File codeDataDir = new File(AppConstants.ENCODE_DATA_DIR);
				if (!codeDataDir.exists()) {// 判断文件路径是否存在
					codeDataDir.mkdir();
				}
				codeDataDir = new File(codeDataDir, fileName);
				// An old file is deleted first so the new file starts empty; if an error stops the
				// copy partway, the short file stays and fails startGeneration's 4096-byte check.
				if (codeDataDir.exists()) {// 已存在则先删除，再创建
					codeDataDir.delete();
				}
				fileOutputStream = new FileOutputStream(codeDataDir);
				byte[] buf = new byte[1024];
				int ch = -1;
				// Copies in 1 KB chunks until the stream reports end of data.
				while ((ch = inputStream.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
				}
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
				fileOutputStream = null;
			}
			resultcode = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
		} finally {
			// Runs on every exit, including the early non-200 return, so the connection manager is
			// always shut down and any open output stream closed.
			client.getConnectionManager().shutdown(); // 关闭连接和输入流
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {}
		}
		return resultcode;
	}
	
	/**
	 * 分享这个应用
	 */
	@SuppressWarnings("deprecation")
	private void shareApp() {
		// Uses the ShareSDK one-key share sheet with the app name as title and site.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle(getString(R.string.app_name));
		// titleUrl 跳转链接
		oks.setTitleUrl(getResources().getString(R.string.share_url));
		// text是分享文本
		String note = null;
		if (privateNote != null) {
			if (privateNote.getPersonalNote().equals(" ")
					|| privateNote.getPersonalNote().equals("")) {
				note = getResources().getString(R.string.share_msg);
			} else {
				note = privateNote.getPersonalNote();// 使用个性化笔记
			}
		} else {
			note = getResources().getString(R.string.share_msg);
		}
		// The share text is the user's personal note when one loaded and is not blank, otherwise
		// the default share message.
		oks.setText(note);
		// imagePath是图片的本地路径
		oks.setImagePath(SHARE_IMAGE_PATH);
		oks.setUrl(getResources().getString(R.string.share_url));
		oks.setComment("");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.vendor.example/");
		// 启动分享GUI
		oks.show(this);
	}
	
	/**
	 * 保存分享的图片
	 * 
	 * @param bitmap
	 */
	private void saveShareImage(Bitmap bitmap) {
		//照片只用于分享，保存在sd卡中
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			// Ensures the folder exists when the card is mounted; without a mounted card the write
			// below fails and only a stack trace is printed.
			File keyDiyFile =  new File(Environment.getExternalStorageDirectory()+"/KeyDiyEntry/");
			if(!keyDiyFile.exists()){ 
				keyDiyFile.mkdir();
			}
		}
		// The old screenshot is deleted first so the file always holds the latest capture.
		File file = new File(SHARE_IMAGE_PATH);
		RemoteControlDetailActivity.deleteFile(file);//首先删除之前的文件
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(file);
			try {
				// The whole bitmap is compressed in memory and written in one go; the stream is
				// closed even if the write fails.
				byte[] bytes = bitmapToJpeg(bitmap);// bitmap转化为jpg
				outputStream.write(bytes);
			} finally {
				outputStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * SD卡就绪时删除已存在的文件
	 * 
	 * @param file
	 */
	private static void deleteFile(File file) {
		// 首先判断sd卡是否存在
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			// Runs only when the card is mounted and removes only regular files; a directory at
			// that path is left alone.
			if (file.exists()) { // 判断文件是否存在，
				if (file.isFile()) { // 判断是否是文件
					file.delete(); // 删除文件
				}
			}
		}
	}
	
	private byte[] bitmapToJpeg(Bitmap bitmap) {
        // 初始化一个流对象
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100 keeps the screenshot sharp at the cost of a larger file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);// 把bitmap100%高质量压缩 到 output对象里
        byte[] bytes = stream.toByteArray();
        return bytes;
    }
	
}
