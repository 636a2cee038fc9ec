/*
 * Runs a menu screen whose rows open other activities, each with the same push-in/push-out
 * transition, through one Intent whose target class is reset on every click. initViews runs from
 * onCreateView; it wires the row clicks and resolves the Bluetooth adapter that onClick checks
 * later. The Bluetooth row works only at SDK 18 or higher. There it first asks the system to turn
 * Bluetooth on when the adapter is off, and otherwise opens the BLE settings screen. onResume and
 * onPause bracket the page for Umeng analytics.
 */
package com.torrorix.kd.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.KdNewProductGroupActivity;
import com.torrorix.kd.activity.KdVideoCenterActivity;
import com.torrorix.kd.activity.SettingForBleActivity;
import com.torrorix.kd.activity.SupportCentersActivity;
import com.torrorix.kd.util.DeviceUtil;
import com.torrorix.kd.util.ToastUtil;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

public class DiscoveryFragment extends Fragment implements View.OnClickListener {
	private View mView;
	/**
	 * Reused by every navigation case; setClass replaces the previous target each time, and no
	 * extras are put on it here.
	 */
	private Intent intent = null;

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Request code sent with ACTION_REQUEST_ENABLE and matched again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 4;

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
		// The inflated view is kept across onCreateView calls, so a recreated hierarchy reuses it,
		// while initViews still rewires the listeners and the adapter each time.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_discovery, container, false);
		}
		initViews();
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Silences the API-level warning for BluetoothManager; that code runs only when
	 * getSdkVersion() reports 18, the level of JELLY_BEAN_MR2, or higher.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initViews(){
		intent = new Intent();
		
		mView.findViewById(R.id.newproduct_ll).setOnClickListener(this);
		mView.findViewById(R.id.supportcenter_ll).setOnClickListener(this);
		mView.findViewById(R.id.videocenter_ll).setOnClickListener(this);
		mView.findViewById(R.id.frequencycheck_rl).setOnClickListener(this);
		mView.findViewById(R.id.bluetoothset_rl).setOnClickListener(this);
		
		//判断SDK版本是否支持蓝牙
		if (DeviceUtil.getSdkVersion() >= 18) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			// If the service is missing, bluetoothAdapter stays null, and onClick then skips the
			// enable prompt and goes straight to the settings screen.
			if (bluetoothManager == null) {
				Log.e("BleSetup", "Unable to initialize BluetoothManager.");
			} else {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
	    } else {
	    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newproduct_ll:
			intent.setClass(getActivity(), KdNewProductGroupActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.supportcenter_ll:
			intent.setClass(getActivity(), SupportCentersActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.videocenter_ll:
			intent.setClass(getActivity(), KdVideoCenterActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.bluetoothset_rl:
			 // Three outcomes: below SDK 18 a not-supported toast; an existing but disabled
			 // adapter leads to the system enable dialog; an enabled or null adapter opens
			 // SettingForBleActivity.
			 if (DeviceUtil.getSdkVersion() >= 18) {
				 if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			            Intent bleintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			            getActivity().startActivityForResult(bleintent, REQUEST_ENABLE_BT);
			            // Returning here keeps the settings screen from opening on the same tap,
			            // so the user taps the row again once Bluetooth is on.
			            return;
			        }
				 
					intent.setClass(getActivity(), SettingForBleActivity.class);
		            startActivity(intent);
		            getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
		        } else{
		        	ToastUtil.showToast(getActivity(), getResources().getString(R.string.error_sdk_not_supported));
		        }
			break;
		case R.id.frequencycheck_rl:
			// Frequency check no longer opens a screen; it only shows a non-cancelable notice, and
			// the positive button's listener does nothing itself.
			new AlertDialogBuilder(getActivity())
	        .init()
	        .setTitle("")
	        .setMessage(
	                "This feature has been moved to the upper right corner \"+\".")
	        .setCancelable(false)
	        .setPositiveButton(getActivity().getResources().getString(R.string.konwn_it),
	                new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    }
	                }).show();
			break;
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
	    case REQUEST_ENABLE_BT:

	        break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so Umeng records this page's
		// visit from resume to pause.
		MobclickAgent.onPageStart("DiscoveryFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DiscoveryFragment"); 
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
