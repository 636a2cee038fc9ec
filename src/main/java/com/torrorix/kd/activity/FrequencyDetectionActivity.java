/*
 * Measures a remote's frequency through the KD over BLE. Opening the screen and each button press
 * send the learn command. Replies to that command arrive through DeviceCallback and are posted to
 * UiHandler, which acts on the error code. Code 0 starts detection; -1 carries a record whose
 * first four bytes hold the frequency; 98 reports interference; -128 ends detection. The callback
 * is registered only between onResume and onPause, so replies arriving while the screen is paused
 * are not received.
 */
package com.torrorix.kd.activity;

import java.lang.ref.WeakReference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.ble.BleManager;
import com.torrorix.kd.callback.DeviceCallback;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtil;

/**
 * 频率检测：让 KD 学习遥控器按一次键（命令 96），显示遥控器的频率。
 */
public class FrequencyDetectionActivity extends ScreenActivity implements View.OnClickListener, DeviceCallback {

	private BleManager bleManager = null;
	private TextView statusText = null;
	private TextView frequencyText = null;
	private Button startButton = null;
	/**
	 * True between the device's start and end replies; onBackPressed uses it to decide whether a
	 * stop command is needed.
	 */
	private boolean detecting = false;
	/**
	 * Created with the activity, so posted messages run on the main thread and can touch views.
	 */
	private UiHandler handler = new UiHandler(this);

	public FrequencyDetectionActivity() {
		super(R.layout.activity_frequencydetection, R.string.Fre_detection);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		statusText = (TextView) findViewById(R.id.ble_status_tv);
		frequencyText = (TextView) findViewById(R.id.ble_frequency_tv);
		startButton = (Button) findViewById(R.id.ble_start_btn);
		startButton.setOnClickListener(this);
		bleManager = BleManager.getInstance(getApplicationContext());
		sendLearn();
	}

	// 命令 96 开始学习；学习中再发一次则停止
	private void sendLearn() {
		// Any state other than 1 shows the not-connected toast and sends nothing.
		if (bleManager.getState() == 1) {
			bleManager.sendCommand(BleManager.CMD_LEARN, null, (short) 0, (byte) 0);
		} else {
			ToastUtil.showToast(this, getResources().getString(R.string.not_connected));
		}
	}

	@Override
	public void onClick(View v) {
		sendLearn();
	}

	@Override
	public void onBackPressed() {
		if (detecting && bleManager.getState() == 1) { // 离开时停止学习
			bleManager.sendCommand(BleManager.CMD_LEARN, null, (short) 0, (byte) 0);
		}
		super.onBackPressed();
	}

	@Override
	public void onCommandReceived(byte cmd, byte[] data, byte errCode) {
		if (cmd == BleManager.CMD_LEARN) {
			// errCode goes in arg1 and the data in obj; arg2 is unused.
			handler.obtainMessage(BleManager.CMD_LEARN, errCode, -1, data).sendToTarget();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bleManager.addDeviceCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bleManager.removeDeviceCallback(this);
	}

	private static class UiHandler extends Handler {
		/**
		 * The weak reference lets a destroyed activity be collected while messages are still
		 * queued; handleMessage then does nothing.
		 */
		WeakReference<FrequencyDetectionActivity> activityRef;

		public UiHandler(FrequencyDetectionActivity activity) {
			activityRef = new WeakReference<FrequencyDetectionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FrequencyDetectionActivity activity = activityRef.get();
			if (null == activity || msg.what != BleManager.CMD_LEARN)
				return;
			// errCode is a byte widened to int, so 0x80 arrives as -128 and 0xFF as -1.
			switch (msg.arg1) {
			case 0: // 开始检测
				activity.detecting = true;
				activity.frequencyText.setText("");
				activity.statusText.setText(activity.getResources().getString(R.string.ble_press_key));
				activity.startButton.setText(activity.getResources().getString(R.string.ble_stop));
				break;
			case -1: // 学到的记录，频率在 0..3
				byte[] record = (byte[]) msg.obj;
				activity.statusText.setText(activity.getResources().getString(R.string.ble_freq_found));
				// Reads a float from bytes 0..3 of the record and shows it with two decimals; for
				// example, 315.0 becomes "315.00 MHz".
				activity.frequencyText.setText(String.format("%.2f MHz", StringUtil.bytesToFloat(record, 0)));
				break;
			case 98: // 强干扰
				activity.statusText.setText(activity.getResources().getString(R.string.ble_interference));
				break;
			case -128: // 检测结束
				activity.detecting = false;
				activity.startButton.setText(activity.getResources().getString(R.string.ble_start));
				// The end message appears only if this run found no frequency, so a found value
				// stays on screen.
				if (activity.frequencyText.getText().length() == 0) {
					activity.statusText.setText(activity.getResources().getString(R.string.ble_detect_end));
				}
				break;
			default:
				break;
			}
		}
	}
}
