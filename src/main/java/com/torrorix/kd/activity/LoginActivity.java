/*
 * Signs a user in with a WeChat, Facebook or Twitter account through ShareSDK, then logs that
 * account in to the app server. A button tap records the account type and starts platform
 * authorization. The SDK callbacks post messages through UIHandler, and handleMessage handles them
 * on the main thread, copying the profile into the shared fields and starting LoginTask. LoginTask
 * sends those fields to the server and, on success, saves them in the settings store and closes
 * the screen. If the server does not know the account, RegisterTask registers it and then starts a
 * fresh LoginTask with the same fields.
 */
package com.torrorix.kd.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.torrorix.en.kd.R;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtil;
import com.torrorix.kd.view.LoadingDialog;
import com.torrorix.kd.view.LoadingView;
import com.mob.tools.utils.UIHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements Handler.Callback, View.OnClickListener, PlatformActionListener {
	/**
	 * Status code parsed by LoginTask.loadData on a worker thread; updateView reads it only when
	 * loadData returned 1, so it always holds a value parsed from the reply.
	 */
	private int loginResult;
	/**
	 * Status code parsed by RegisterTask.loadData; like loginResult, it is read only after a
	 * successful parse.
	 */
	private int registerResult;
	private static final int MSG_USER_FOUND = 1;
	private static final int MSG_LOGIN_PREPARE = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	private ImageView backButton = null;
	private SettingsStore userPrefs = null;
	private LoadingDialog loadingDialog = null;
	/**
	 * Set by onClick before authorization starts: 2 for WeChat, 3 for Facebook, 4 for Twitter. It
	 * is copied into userType only once a profile arrives.
	 */
	private int loginType = -1;
	private int userType = -1;// 用户类别：0 代表手机注册用户； 2 微信； 3 Facebook； 4 Twitter
	private String userName = null;
	private String userId = null;
	private String password = null;
	private String userIcon = null;
	private String userGender = "m";// 用户性别：m 男； f 女
	private LoginTask loginTask = null;
	private RegisterTask registerTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ShareSDK must be initialized before onClick constructs any Platform; onDestroy stops it
		// again.
		ShareSDK.initSDK(this);
		setContentView(R.layout.login);
		// 设置是否启用状态栏
		statusBarHelper.setStatusBarEnabled(true);
		// 设置状态栏背景色
		statusBarHelper.setStatusBarColor(R.color.title_bg);

		initViews();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.backid);
		// Login details are persisted here after a successful login.
		userPrefs = new SettingsStore(getApplicationContext(), "torrorix_kdcn_saveUser");
		loadingDialog = LoadingDialog.create(this);
		// The dialog cannot be dismissed by the user, so it stays up until LoginTask.updateView
		// closes it.
		loadingDialog.setCancelable(false);

		backButton.setOnClickListener(this);
		findViewById(R.id.login_facebook).setOnClickListener(this);
		findViewById(R.id.login_twitter).setOnClickListener(this);
		findViewById(R.id.login_wechat).setOnClickListener(this);

		if (null != helper) {
			helper.addActivity(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.login_facebook:
			// 第三方使用
			if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
				loginTask.cancel(true);
			}
			if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
				registerTask.cancel(true);
			}
			loginType = 3;
			ToastUtil.showToast(this, getResources().getString(R.string.initializing));
			authorize(new Facebook(this));
			break;
		case R.id.login_twitter:
			// 第三方使用
			if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
				loginTask.cancel(true);
			}
			if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
				registerTask.cancel(true);
			}
			loginType = 4;
			ToastUtil.showToast(this, getResources().getString(R.string.initializing));
			authorize(new Twitter(this));
			break;
		case R.id.login_wechat:
			// 第三方使用
			if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
				loginTask.cancel(true);
			}
			if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
				registerTask.cancel(true);
			}
			loginType = 2;
			ToastUtil.showToast(this, getResources().getString(R.string.initializing));
			authorize(new Wechat(this));
			break;
		default:
			break;
		}
	}

	// 执行授权,获取用户信息
	private void authorize(Platform plat) {
		// Clears a cached authorization so the user authorizes again and a fresh profile is
		// fetched.
		if (plat.isValid()) {
			plat.removeAccount();
		}
		// 设置事件回调
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		// The profile request reports back as ACTION_USER_INFOR, the only action the three
		// callbacks react to.
		plat.showUser(null);
		plat.authorize();
	}

	// 将授权后的平台信息交给主线程处理
	private void postAuthResult(Platform plat, String res, HashMap<String, Object> rawUserInfo) {
		// Only the platform travels in the message, because handleMessage reads the profile from
		// the platform's Db.
		Message msg = new Message();
		msg.what = MSG_LOGIN_PREPARE;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	// 8：获取用户信息的操作
	@Override
	public void onCancel(Platform platform, int action) {
		// Callbacks are routed through UIHandler so that toasts and dialogs are handled on the
		// main thread.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			// Both messages go to the same handler in this order, so the completion toast is
			// handled before the login starts.
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			postAuthResult(plat, plat.getDb().getUserId(), res);
		}
		System.out.println(res);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		t.printStackTrace();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOGIN_PREPARE:
			// 还要将登录的类型传到服务端
			// 得到用户信息
			Platform plat = (Platform) msg.obj;
			// These fields are read by LoginTask and RegisterTask on worker threads, so they must
			// be set before either task starts.
			userType = loginType;
			userName = plat.getDb().getUserName();
			userId = plat.getDb().getUserId();
			userIcon = plat.getDb().getUserIcon();
			userGender = plat.getDb().getUserGender();// 用户性别：m 男； f 女
			// 密码为空
			password = "";
			// 显示进度框
			if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
				loadingDialog.show();
			}
			// 向服务端发送请求
			loginTask = new LoginTask(null);
			// The thread pool executor runs this request alongside other AsyncTasks instead of
			// queueing behind them.
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			break;
		case MSG_USER_FOUND:
			ToastUtil.showToast(this, getResources().getString(R.string.userid_found));
			break;
		case MSG_AUTH_CANCEL:
			ToastUtil.showToast(this, getResources().getString(R.string.auth_cancel));
			break;
		case MSG_AUTH_ERROR:
			ToastUtil.showToast(this, getResources().getString(R.string.auth_error));
			break;
		case MSG_AUTH_COMPLETE:
			ToastUtil.showToast(this, getResources().getString(R.string.auth_complete));
			break;

		default:
			break;
		}

		return false;
	}

	// 登录任务
	private class LoginTask extends LoadingTask {

		public LoginTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... arg0) {
			// Stays -1 when the reply is null, lacks the separator, has a non-numeric status, or
			// the request throws. Becomes 1 only after the status parses.
			int flag = -1;
			// 向服务端发送登录请求: 请求地址、参数(Http的Get方式)方式HttpUtil
			// 用户名和密码 string UserID 和 Password
			// 使用类型 参数 UserType：0 代表手机注册用户； 2 微信； 3 Facebook； 4 Twitter
			String loginUrl = AppConstants.SERVER_URL + "Login.aspx?UserID=" + Uri.encode(userId) + "&Password=" + password + "&UserType=" + userType;
			try {
				// 服务端返回值：0-密码正确；1-用户名不存在；2-密码错误；4-版本过低
				String loginResultStr = HttpUtils.get(loginUrl);
				// 返回数据格式：状态值#|数据值
				if (loginResultStr != null && loginResultStr.contains("#|")) {
					// 0代表登录成功
					// 1代表用户名不存在,添加用户名和密码到服务端
					// 2代表密码错误
					// 4代表版本过低,提示需要更新
					String resultStr[] = StringUtil.split(loginResultStr, "#|");
					// For example, the reply "0#|..." gives status 0, and "35#|..." gives 35.
					loginResult = Integer.parseInt(resultStr[0]);
					flag = 1;
				}
			} catch (Exception e) {
			}

			return flag;
		}

		@Override
		protected void updateView(Integer result) {
			super.updateView(result);
			// 关闭进度框
			if (loadingDialog != null && loadingDialog.isShowing() && !isCancelled()) {
				loadingDialog.dismiss();
			}

			if (result == 1) {
				Log.d("LoginActivity", "返回值：" + loginResult);
				// 0代表登录成功
				// 1代表用户名不存在,添加用户名和密码到服务端
				// 2代表密码错误
				// 4代表版本过低,提示需要更新
				// 返回20及以上的为服务端生成的用户ID
				if (loginResult < 20) {
					switch (loginResult) {
					case -1:
						ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.server_error));
						break;
					case 0:
						// 先直接将登录信息保存到本地
						if (userPrefs != null) {
							userPrefs.setLoginName(userName);
							userPrefs.setLoginPwd(password);
							userPrefs.setLoginUserId(userId);
							userPrefs.setLoginUserType(userType);
							userPrefs.setLoginUserIcon(userIcon);
							// The stored server tag is 0 in this branch, or the generated ID in
							// the success branch below.
							userPrefs.setLoginUserIdServerTag(loginResult);
							userPrefs.setLoginUserGender(userGender);
						}
						// 保存成功后发送Toast
						ToastUtil.showToast(getApplicationContext(), "" + getResources().getString(R.string.login_success));
						finish();
						overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
						break;
					case 1:
						// 第三方登录的用户不存在时先注册
						if (userType != 0) {
							registerTask = new RegisterTask(null);
							registerTask.execute(0);
						} else {
							ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.login_name_noexit));
						}
						break;
					case 2:
						ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.login_namepwd_error));
						break;
					case 4:
						ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.pleaseupdateyourapp));
						break;
					default:
						break;
					}
				} else {
					// 先直接将登录信息保存到本地
					if (userPrefs != null) {
						userPrefs.setLoginName(userName);
						userPrefs.setLoginPwd(password);
						userPrefs.setLoginUserId(userId);
						userPrefs.setLoginUserType(userType);
						userPrefs.setLoginUserIcon(userIcon);
						userPrefs.setLoginUserIdServerTag(loginResult);
						userPrefs.setLoginUserGender(userGender);
					}
					// 保存成功后发送Toast
					ToastUtil.showToast(LoginActivity.this, "" + getResources().getString(R.string.login_success));
					finish();
					overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				}
			} else {
				// Reached when loadData returned -1: no reply, an unparsable reply, or an
				// exception.
				Log.i("LoginActivity", "网络异常");
				ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.server_result_error));
			}
		}

	}

	private class RegisterTask extends LoadingTask {

		public RegisterTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected Integer loadData(Integer... params) {
			// Follows the same parsing rules as LoginTask.loadData: -1 unless a status before the
			// separator parses.
			int registerFlag = -1;

			// 向服务端发送注册请求: 请求地址、参数(Http的Get方式)方式HttpUtil
			String registerUrl = AppConstants.SERVER_URL + "Regist.aspx?UserID=" + Uri.encode(userId) + "&Password=" + password + "&UserType=" + userType;
			try {
				// 服务端返回值：0-注册成功；1-用户名已存在；4版本过低(要更新)
				String regResultStr = HttpUtils.get(registerUrl);
				// 返回数据格式：状态码#|数据值
				if (regResultStr != null && regResultStr.contains("#|")) {
					String resultStr[] = StringUtil.split(regResultStr, "#|");
					registerResult = Integer.parseInt(resultStr[0]);
					registerFlag = 1;
				}
			} catch (Exception e) {
			}

			return registerFlag;
		}

		@Override
		protected void updateView(Integer result) {
			super.updateView(result);
			// This task never touches the dialog; the first LoginTask has already closed it.
			if (result == 1) {
				Log.i("RegisterTask", "注册返回：" + registerResult);
				if (registerResult < 20) {
					switch (registerResult) {
					case -1:
						ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.server_error));
						break;
					case 0:
						// After registration succeeds, the login is repeated with the unchanged
						// shared fields, and that LoginTask saves the details and finishes the
						// activity.
						loginTask = new LoginTask(null);
						loginTask.execute(0);
						break;
					case 1:
						ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.register_name_exist));
						break;
					case 4:
						ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.pleaseupdateyourapp));
						break;
					default:
						break;
					}
				} else {
					loginTask = new LoginTask(null);
					loginTask.execute(0);
				}
			} else {
				ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.server_result_error));
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed already finishes the activity; the transition call right after it
		// replaces the default animation with the back animation.
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause, so the analytics session covers only the time this screen is in the
		// foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Releases the SDK that onCreate initialized.
		ShareSDK.stopSDK(this);
		super.onDestroy();
		if (null != helper) {
			// Undoes the registration with helper made in initViews.
			helper.removeActivity(this);
		}
	}

}
