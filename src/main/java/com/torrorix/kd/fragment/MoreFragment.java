/*
 * Runs the account menu. Its rows open the login, settings, generate-history, push-message, share
 * and about screens, the store listing, or a logout confirmation. A user counts as logged in while
 * SettingsStore holds both a login password and a user id. onResume and onHiddenChanged use that
 * to swap the login prompt for the user name, and onResume also loads the avatar with the image
 * options built in initViews. Logging out, from the avatar or the exit row, clears those keys,
 * sets user type and server tag to -1, and shows the login prompt again.
 */
package com.torrorix.kd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.AboutActivity;
import com.torrorix.kd.activity.GeneralSettingsActivity;
import com.torrorix.kd.activity.GenerateHistoryActivity;
import com.torrorix.kd.activity.LoginActivity;
import com.torrorix.kd.activity.PushMsgShowActivity;
import com.torrorix.kd.activity.ShareAppActivity;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtil;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

public class MoreFragment extends Fragment implements View.OnClickListener {
	private View mView;
	/**
	 * One Intent reused by every screen-opening case and retargeted by setClass each time.
	 */
	private Intent intent = null;

	private TextView loginText = null;
	private TextView userNameText = null;
	private ImageView userImage = null;
	private RelativeLayout updateAppLayout = null;
	private RelativeLayout burnRecordLayout = null;
	private RelativeLayout aboutLayout = null;
	private RelativeLayout pushMsgLayout = null;
	private TextView versionText = null;
	private LinearLayout shareAppLayout = null;
	private LinearLayout markStoreLayout = null;
	private LinearLayout settingLayout = null;
	private LinearLayout exitLayout = null;

	private SettingsStore userPrefs = null;
	/**
	 * Built in initViews and used only by the avatar load in onResume.
	 */
	private DisplayImageOptions imageOptions = null;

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
			// Kept across onCreateView calls; initViews still runs each time and rebuilds the
			// listeners and the SettingsStore.
			mView = inflater.inflate(R.layout.fragment_more, container, false);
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
		// Uses the application context and the same preference name that HomeControlFragment
		// passes.
		userPrefs = new SettingsStore(getActivity().getApplicationContext(),
				"torrorix_kdcn_saveUser");
		userImage = (ImageView) mView.findViewById(R.id.user_img_iv);
		loginText = (TextView) mView.findViewById(R.id.login_tv);
		userNameText = (TextView) mView.findViewById(R.id.user_name_tv);
		updateAppLayout = (RelativeLayout) mView.findViewById(R.id.update_app_rl);
		versionText = (TextView) mView.findViewById(R.id.subVersions_app);
		shareAppLayout = (LinearLayout) mView.findViewById(R.id.shareapp_ll);
		markStoreLayout = (LinearLayout) mView.findViewById(R.id.markstore_ll);
		settingLayout = (LinearLayout) mView.findViewById(R.id.setting_ll);
		exitLayout = (LinearLayout) mView.findViewById(R.id.exit_ll);
		aboutLayout = (RelativeLayout) mView.findViewById(R.id.about_ll);
		pushMsgLayout = (RelativeLayout) mView.findViewById(R.id.pushmsgshow_ll);
		burnRecordLayout = (RelativeLayout) mView.findViewById(R.id.burnrecord_ll);

		userImage.setOnClickListener(this);
		loginText.setOnClickListener(this);
		userNameText.setOnClickListener(this);
		// Shows the version name with a "v" prefix, e.g. "v1.2" for version name "1.2".
		versionText.setText("v" + StringUtil.getVersionName(getActivity()));
		updateAppLayout.setOnClickListener(this);
		shareAppLayout.setOnClickListener(this);
		markStoreLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		pushMsgLayout.setOnClickListener(this);
		burnRecordLayout.setOnClickListener(this);
		
		// The default user image stands in while loading, for an empty URI and on failure. RGB_565
		// uses two bytes per pixel, EXACTLY scales to the view, results are cached in memory and
		// on disk, EXIF orientation is applied, and images fade in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_user_image)
		.showImageForEmptyUri(R.drawable.default_user_image)
		.showImageOnFail(R.drawable.default_user_image)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_img_iv:
			// What a tap on the avatar does depends on login state: when logged in it asks to
			// confirm logout, and when logged out it opens LoginActivity.
			if (userPrefs != null) {
				if (userPrefs.getLoginPwd() != null
						&& userPrefs.getLoginUserId() != null) {
					new AlertDialogBuilder(getActivity())
							.init()
							.setMessage(getResources().getString(R.string.exit_userlogin))
							.setPositiveButton(getResources().getString(R.string.exit),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Clears the same values the exit row clears, and
											// switches the header back to the login prompt.
											userPrefs.setLoginPwd(null);
											userPrefs.setLoginUserId(null);
											userPrefs.setLoginUserType(-1);
											userPrefs.setLoginUserIdServerTag(-1);
											loginText.setVisibility(View.VISIBLE);
											userNameText.setVisibility(View.GONE);
										}
									})
							.setNegativeButton(getResources().getString(R.string.cancel),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();
				} else {
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_in,
							R.anim.push_out);
				}
			}
			break;
		// The login text always opens LoginActivity, without the login check that the avatar
		// makes.
		case R.id.login_tv:
			intent.setClass(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.setting_ll:
			intent.setClass(getActivity(), GeneralSettingsActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.burnrecord_ll:
			intent.setClass(getActivity(), GenerateHistoryActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.pushmsgshow_ll:
			intent.setClass(getActivity(), PushMsgShowActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.shareapp_ll:
			intent.setClass(getActivity(), ShareAppActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.markstore_ll:
			openMarket();
			break;
		case R.id.about_ll:
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.exit_ll:
			new AlertDialogBuilder(getActivity()).init().setMessage(getResources().getString(R.string.exit))
					.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Runs only after the user confirms. When logged in it clears the
							// login the same way the avatar logout does; otherwise it shows the
							// not-logged-in toast.
							if (userPrefs != null) {
								if (userPrefs.getLoginPwd() != null
										&& userPrefs.getLoginUserId() != null) {
									userPrefs.setLoginPwd(null);
									userPrefs.setLoginUserId(null);
									userPrefs.setLoginUserType(-1);
									userPrefs.setLoginUserIdServerTag(-1);
									loginText.setVisibility(View.VISIBLE);
									userNameText.setVisibility(View.GONE);
								} else {
									ToastUtil.showToast(getActivity(),
											getActivity().getResources().getString(
													R.string.un_login_exit_error));
								}
							}
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			break;
		}
	}

	private void openMarket() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.torrorix.en.kd"));
			startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showToast(getActivity(), getResources().getString(R.string.cannot_findMarkstore));
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Only moves the header to the logged-in state when the fragment is shown again; the
		// logout handlers do the switch back. Unlike onResume, it does not load the avatar.
		if (!hidden) {
			if (userPrefs != null) {
				if (userPrefs.getLoginPwd() != null
						&& userPrefs.getLoginUserId() != null) {
					loginText.setVisibility(View.GONE);
					userNameText.setVisibility(View.VISIBLE);
					userNameText.setText(userPrefs.getLoginName());
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page timing starts here and ends in onPause under the same name.
		MobclickAgent.onPageStart("MoreFragment");

		if (userPrefs != null) {
			if (userPrefs.getLoginPwd() != null
					&& userPrefs.getLoginUserId() != null) {
				loginText.setVisibility(View.GONE);
				userNameText.setVisibility(View.VISIBLE);
				userNameText.setText(userPrefs.getLoginName());
				// Loads the stored avatar URL with imageOptions; a null icon leaves whatever image
				// the view already shows.
				if (userPrefs.getLoginUserIcon() != null) {
					ImageLoader.getInstance().displayImage(userPrefs.getLoginUserIcon(), userImage, imageOptions);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the Umeng page that onResume started.
		MobclickAgent.onPageEnd("MoreFragment"); 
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
