/*
 * Finds nearby KD devices over BLE and connects to the one the user picks. initViews starts a scan
 * when Bluetooth is on, and the scan callback lists each device whose name starts with "KD" once
 * per address. Tapping a row saves the address as the wanted device, stops the scan, resets the
 * connect retry count and asks BleManager to connect. Connection state changes arrive through
 * BleCallback while the screen is resumed and are shown as toasts through UiHandler. The scan is
 * stopped in onDestroy if a tap has not already stopped it.
 */
package com.torrorix.kd.activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.torrorix.en.kd.R;
import com.torrorix.kd.ble.BleManager;
import com.torrorix.kd.callback.BleCallback;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.ToastUtil;

/**
 * 连接 KD：扫描附近的 KD，点选一个即保存其地址并连接。
 */
@SuppressLint("MissingPermission")
public class SettingForBleActivity extends ScreenActivity implements BleCallback {

	private BleManager bleManager = null;
	private BluetoothLeScanner scanner = null;
	/**
	 * Each row is a map with "name" and "address" keys, which the adapter binds to the two text
	 * lines.
	 */
	private List<Map<String, String>> kdList = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter = null;
	private UiHandler handler = new UiHandler(this);

	// 每个 KD 一行（名称 + 地址），不重复
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			String name = result.getDevice().getName();
			String address = result.getDevice().getAddress();
			// Devices with no name, or a name not starting with "KD", are ignored.
			if (null == name || !name.startsWith("KD"))
				return;
			// An address already listed is skipped, so repeated scan results do not add duplicate
			// rows.
			for (Map<String, String> item : kdList) {
				if (address.equals(item.get("address")))
					return;
			}
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", name);
			item.put("address", address);
			kdList.add(item);
			adapter.notifyDataSetChanged();
		}
	};

	public SettingForBleActivity() {
		super(R.layout.activity_settingforble, R.string.ble_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		ListView listView = (ListView) findViewById(R.id.ble_kd_lv);
		adapter = new SimpleAdapter(this, kdList, android.R.layout.simple_list_item_2,
				new String[] { "name", "address" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String address = kdList.get(position).get("address");
				// Stores the address as the wanted device before connecting.
				new SettingsStore(getApplicationContext(), "torrorix_kdcn_saveUser").setWantConnectMacAddr(address);
				// Stopping the scan first means it does not keep running during the connection.
				stopScan();
				// Resets the shared static retry counter so this connection starts from zero.
				BleManager.connectRetries = 0;
				bleManager.connect(true, address);
			}
		});

		bleManager = BleManager.getInstance(getApplicationContext());
		BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
			scanner = bluetoothAdapter.getBluetoothLeScanner();
			scanner.startScan(scanCallback);
		} else {
			// Without an enabled adapter no scan starts and scanner stays null, which stopScan
			// accepts.
			ToastUtil.showToast(this, getResources().getString(R.string.bluetooth_off));
		}
	}

	private void stopScan() {
		if (null != scanner) {
			scanner.stopScan(scanCallback);
			// Clearing the scanner makes later calls, such as the one from onDestroy after a row
			// tap, do nothing.
			scanner = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bleManager.addBleCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bleManager.removeBleCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopScan();
	}

	@Override
	public void onConnectState(int state) {
		// The state goes in arg1 under message code 101, the only code UiHandler handles.
		handler.obtainMessage(101, state, -1).sendToTarget();
	}

	/**
	 * This screen leaves the remaining BleCallback methods empty.
	 */
	@Override
	public void onDataBlock(byte[] buffer) {
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onResponseCode(byte code) {
	}

	@Override
	public void onNfcState(int state) {
	}

	@Override
	public void onDataReceived(byte[] data, byte tag) {
	}

	@Override
	public void onListReceived(ArrayList<String> list, int listType) {
	}

	private static class UiHandler extends Handler {
		/**
		 * The weak reference lets a destroyed activity be collected while messages are still
		 * queued.
		 */
		WeakReference<SettingForBleActivity> activityRef;

		public UiHandler(SettingForBleActivity activity) {
			activityRef = new WeakReference<SettingForBleActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingForBleActivity activity = activityRef.get();
			if (null == activity || msg.what != 101)
				return;
			// States 0, 1 and 2 show the connecting, connected and unable-to-connect toasts; other
			// states are ignored.
			switch (msg.arg1) {
			case 0:
				ToastUtil.showToast(activity, activity.getResources().getString(R.string.connecting));
				break;
			case 1:
				ToastUtil.showToast(activity, activity.getResources().getString(R.string.connected));
				break;
			case 2:
				ToastUtil.showToast(activity, activity.getResources().getString(R.string.unable_connect_device));
				break;
			default:
				break;
			}
		}
	}
}
