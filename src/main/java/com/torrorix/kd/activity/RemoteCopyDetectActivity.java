/*
 * Runs the remote-learning screen. It asks a BLE device to learn a car remote one key at a time
 * (unlock, lock, trunk, panic), shows the decoded parameters of each captured frame, and passes
 * the captured frames to an edit screen. Clicks, tab changes and BLE callbacks all turn into
 * messages for one Handler, and that Handler does every UI update. It also runs the icon animation
 * Timer, advances to the next key and opens the edit screen. The shared state is the detecting
 * flag, the current tab and the four data arrays. Unlock must be learned first, and every later
 * key's chip family (fixed code or HCS) must match the unlock key's.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.ble.BleManager;
import com.torrorix.kd.callback.BleCallback;
import com.torrorix.kd.callback.DeviceCallback;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.util.DeviceUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtil;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.remotecopy.activity.EditFixedRemotePropActivity;
import com.torrorix.kd.remotecopy.activity.EditHCSRemotePropActivity;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 遥控器学习与复制-学习界面
 */
public class RemoteCopyDetectActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DeviceCallback, BleCallback {

  /**
   * Tab states select which data array receives a learned frame; the panic tab has no named
   * constant and is written as STATE_TRUNK + 1, which is 4.
   */
  public static final int STATE_UNLOCK = 1;
  public static final int STATE_LOCK = 2;
  public static final int STATE_TRUNK = 3;
  // 标签页
  private RadioGroup radioGroup = null;
  private RadioButton unlockRb = null;
  private RadioButton lockcarRb = null;
  private RadioButton trunkRb = null;
  private RadioButton panicRb = null;
  // 蓝牙管理实例
  private BleManager bleManager = null;
  private BluetoothAdapter bluetoothAdapter = null;
  private String deviceAddress = null;
  private SettingsStore sharedPrefStore = null;

  /**
   * Built during construction on the main thread, so the handler runs its messages there,
   * including those sent from the Timer thread by AnimationTask.
   */
  private Handler handler = new ActivityHandler(this);
  /**
   * Handler message codes. Codes 1, 2, 3, 7 and 101 appear as literals: 1 learning started, 2
   * learning ended, 3 data received, 7 generate, 101 connection status.
   */
  private static final int MSG_TICK = 0;
  private static final int MSG_RESET_RADIO = 4;
  private static final int MSG_NO_UNLOCK_ALERT = 5;
  private static final int MSG_DOUBLE_KEY_ALERT = 6;
  private static final int MSG_INTERFERENCE_ALERT = 8;
  private static final int MSG_COPY_RETRY_ALERT = 9;

  /**
   * Written only by onCheckedChanged; read when data arrives to choose the slot, the status text,
   * the hand animation and the next tab to advance to.
   */
  private int currentState = STATE_UNLOCK;
  /**
   * Set true only when the device answers CMD_LEARN with errCode 0. It is cleared by the other
   * learn replies, or locally when a stop cannot be sent because the link is down.
   */
  private boolean detecting = false;
  // 启动标志
  private ImageView startIcon = null;
  // 直接生成
  private Button generateButton = null;
  // 存储解锁、上锁\后备箱\紧急开关的学习数据
  private byte[] unlockData = null;
  private byte[] lockData = null;
  private byte[] trunkData = null;
  private byte[] panicData = null;
  // 学习到的原始数据
  private TextView frequencyText = null;
  private TextView chipText = null;
  private TextView codingText = null;
  private TextView pulseWidthText = null;
  private TextView chipIdText = null;
  private TextView keyValueText = null;

  private LinearLayout fixedParamLayout = null;
  private RelativeLayout chipIdLayout = null;
  private RelativeLayout keyValueLayout = null;

  // 定时器
  private Timer timer = null;
  /**
   * Index into iconIds, advanced on the Timer thread and read by the MSG_TICK handler; it wraps
   * from 25 back to 0 across the 26 frames.
   */
  private int iconIndex = 0;
  private TimerTask animationTask = null;
  /**
   * Each run moves to the next icon frame, but only posts MSG_TICK while detecting, so the icon
   * stops changing once learning ends even if the Timer is still alive. At 50 ms per run, one
   * cycle of 26 frames takes 1300 ms.
   */
  private class AnimationTask extends TimerTask {
    @Override
    public void run() {
      if (iconIndex == (iconIds.length - 1)) {
        iconIndex = 0;
      } else {
        iconIndex++;
      }
      if (detecting) {
        handler.sendEmptyMessage(MSG_TICK);
      }
    }
  }
  // 设备是否为HCS rolling code
  private boolean isHcs = false;
  // 最近一次学习的数据是否为HCS码
  private boolean chipValid = false;
  // 是否为第一次获取到焦点
  private boolean firstFocus = true;

  private TextView statusText = null;
  // 是否已发送生成遥控器命令的标记,发送之前将其置为FALSE,收到FINISH消息时如果其为TRUE,则发送generate消息显示弹出框接着产生遥控器
  private boolean generateRequested = false;
  // 动画图片id数组
  private int[] iconIds = new int[] {
      R.drawable.detect_1, R.drawable.detect_2, R.drawable.detect_3, R.drawable.detect_4, R.drawable.detect_5,
      R.drawable.detect_6, R.drawable.detect_7, R.drawable.detect_8, R.drawable.detect_9, R.drawable.detect_10,
      R.drawable.detect_11, R.drawable.detect_12, R.drawable.detect_13, R.drawable.detect_14, R.drawable.detect_15,
      R.drawable.detect_16, R.drawable.detect_17, R.drawable.detect_18, R.drawable.detect_19, R.drawable.detect_20,
      R.drawable.detect_21, R.drawable.detect_22, R.drawable.detect_23, R.drawable.detect_24, R.drawable.detect_25,
      R.drawable.detect_26
  };
  // 频率格式
  private DecimalFormat freqFormat = new DecimalFormat(".00");
  
  /**
   * Panel with the animated hand hint, shown for a tab with no learned data; showData swaps it out
   * for fixedParamLayout.
   */
  private RelativeLayout picLayout = null;
  private ImageView handIcon = null;
  private Animation currentAnimation = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the screen on while a learning session may be running.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    statusBarHelper.setStatusBarEnabled(true);
    statusBarHelper.setStatusBarColor(R.color.title_bg);
    setContentView(R.layout.activity_remotecopydetect);
    initViews();
  }

  /**
   * 初始化界面、实例
   */
  @SuppressLint("NewApi")
  private void initViews() {
    // Reset here because onWindowFocusChanged starts the first session only while firstFocus is
    // still true.
    currentState = STATE_UNLOCK;
    firstFocus = true;
    findViewById(R.id.backid).setOnClickListener(this);
    radioGroup = (RadioGroup) findViewById(R.id.remotecopyRG);
    sharedPrefStore = new SettingsStore(getApplicationContext(), "torrorix_kdcn_saveUser");
    startIcon = (ImageView) findViewById(R.id.start_detectremoteIV);
    statusText = (TextView) findViewById(R.id.rcstatueTV);
    statusText.setText(getResources().getString(R.string.detection_begin));

    fixedParamLayout = (LinearLayout) findViewById(R.id.hcsfixparameter_ll);
    chipIdLayout = (RelativeLayout) findViewById(R.id.hcs_chipid_ll);
    keyValueLayout = (RelativeLayout) findViewById(R.id.hcs_keyvalue_ll);
    frequencyText = (TextView) findViewById(R.id.frequency_parTv);
    chipText = (TextView) findViewById(R.id.chipTv);
    codingText = (TextView) findViewById(R.id.codingTv);
    pulseWidthText = (TextView) findViewById(R.id.pulse_widthTv);
    chipIdText = (TextView) findViewById(R.id.chip_idTv);
    keyValueText = (TextView) findViewById(R.id.key_valueTv);
    generateButton = (Button) findViewById(R.id.generatenow_btn);
    unlockRb = (RadioButton) findViewById(R.id.unlock_rb);
    lockcarRb = (RadioButton) findViewById(R.id.lockcar_rb);
    trunkRb = (RadioButton) findViewById(R.id.trunk_rb);
    panicRb = (RadioButton) findViewById(R.id.panic_rb);
    picLayout = (RelativeLayout) findViewById(R.id.showpic_fl);
    handIcon = (ImageView) findViewById(R.id.handIV);
    
    // BluetoothManager and the BLE API need API level 18, so listeners are attached only on such
    // devices; older devices get a toast and the screen closes at once.
    if (DeviceUtil.getSdkVersion() >= 18) {
      bleManager = BleManager.getInstance(getApplicationContext());
      final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      if (bluetoothManager == null) {
        Log.e("kd_ble", "Unable to initialize BluetoothManager.");
      } else {
        bluetoothAdapter = bluetoothManager.getAdapter();
      }
      radioGroup.setOnCheckedChangeListener(this);
      startIcon.setOnClickListener(this);
      generateButton.setOnClickListener(this);
      if (helper != null) {
        helper.addActivity(this);
      }
    } else {
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      ToastUtil.showToast(this, getResources().getString(R.string.error_sdk_not_supported));
      finish();
      overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
    }
  }

  @Override
  public void onClick(View v) {
    // Cleared on every click, so only a press of the generate button leaves the request set for
    // the end-of-learning message.
    generateRequested = false;
    switch (v.getId()) {
      case R.id.backid:
        // First press while learning sends CMD_LEARN to stop and keeps the screen open; detecting
        // clears when the device reports the end, so a later press exits.
        if (detecting) {// 检测过程中按返回键，停止检测
          if (bleManager != null && bleManager.getState() == 1) {
            // 发送停止学习遥控器信息
            bleManager.sendCommand(BleManager.CMD_LEARN, null, (short) 0, (byte) 0);
          } else {
            detecting = false;
          }
        } else {
          finish();
          overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
        }
        break;
      case R.id.start_detectremoteIV:// 学习、停止学习
        startDetection();
        break;
      case R.id.generatenow_btn:// 直接生成遥控器
        generateRequested = true;
        // When a stop can be sent, generation waits for message 2, which sees generateRequested
        // and sends message 7. Otherwise message 7 goes out at once.
        if (detecting) {// 停止学习，等待学习完成后生成
          if (bleManager != null && bleManager.getState() == 1) {
            // 发送停止学习遥控器信息
            bleManager.sendCommand(BleManager.CMD_LEARN, null, (short) 0, (byte) 0);
            break;
          }
          detecting = false;
        }
        handler.sendEmptyMessage(7);
        break;
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    switch (checkedId) {
      case R.id.unlock_rb:
        // The unlock tab is always allowed; it shows stored data of at least 128 bytes, otherwise
        // it plays the unlock hand hint.
        currentState = STATE_UNLOCK;
        if (detecting && statusText != null) {
          statusText.setText(getResources().getString(R.string.detection_unlock));
        }
        // 有学习值则直接显示，否则显示检测动画；未在检测则开始检测
        if (unlockData != null && unlockData.length >= 128) {
          showData(unlockData);
        } else {
          // An existing hand animation is cleared before the next one loads, so only one runs on
          // handIcon at a time.
          fixedParamLayout.setVisibility(View.GONE);
          picLayout.setVisibility(View.VISIBLE);
          if (currentAnimation != null) {
            handIcon.clearAnimation();
            currentAnimation = null;
          }
          currentAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation_unlock);
          handIcon.startAnimation(currentAnimation);
        }
        // Selecting a tab while idle starts a new learning session; this is how MSG_RESET_RADIO
        // chains from one key to the next.
        if (!detecting) {
          startDetection();
        }
        break;
      case R.id.lockcar_rb:
        // Lock, trunk and panic open only when the unlock frame is exactly 128 bytes long.
        if (unlockData != null && unlockData.length == 128) {
          currentState = STATE_LOCK;
          if (detecting && statusText != null) {
            statusText.setText(getResources().getString(R.string.detection_lock));
          }
          if (lockData != null && lockData.length >= 128) {
            showData(lockData);
          } else {
            fixedParamLayout.setVisibility(View.GONE);
            picLayout.setVisibility(View.VISIBLE);
            if (currentAnimation != null) {
              handIcon.clearAnimation();
              currentAnimation = null;
            }
            currentAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation_lockcar);
            handIcon.startAnimation(currentAnimation);
          }
          if (!detecting) {
            startDetection();
          }
        } else {// 给出提示语，然后恢复到解锁状态
          // Rejected: an alert asks for unlock first, and re-checking the unlock button runs this
          // method again with unlock_rb, which may start detection.
          handler.sendEmptyMessage(MSG_NO_UNLOCK_ALERT);
          unlockRb.setChecked(true);
        }
        break;
      case R.id.trunk_rb:
        if (unlockData != null && unlockData.length == 128) {
          currentState = STATE_TRUNK;
          if (detecting && statusText != null) {
            statusText.setText(getResources().getString(R.string.detection_trunk));
          }
          if (trunkData != null && trunkData.length >= 128) {
            showData(trunkData);
          } else {
            fixedParamLayout.setVisibility(View.GONE);
            picLayout.setVisibility(View.VISIBLE);
            if (currentAnimation != null) {
              handIcon.clearAnimation();
              currentAnimation = null;
            }
            currentAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation_trunk);
            handIcon.startAnimation(currentAnimation);
          }
          if (!detecting) {
            startDetection();
          }
        } else {// 给出提示语，然后恢复到解锁状态
          handler.sendEmptyMessage(MSG_NO_UNLOCK_ALERT);
          unlockRb.setChecked(true);
        }
        break;
      case R.id.panic_rb:
        if (unlockData != null && unlockData.length == 128) {
          // Panic has no constant of its own; 4 is what message 3 checks to decide that the last
          // key is done.
          currentState = STATE_TRUNK + 1;
          if (detecting && statusText != null) {
            statusText.setText(getResources().getString(R.string.detection_panic));
          }
          if (panicData != null && panicData.length >= 128) {
            showData(panicData);
          } else {
            fixedParamLayout.setVisibility(View.GONE);
            picLayout.setVisibility(View.VISIBLE);
            if (currentAnimation != null) {
              handIcon.clearAnimation();
              currentAnimation = null;
            }
            currentAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation_panic);
            handIcon.startAnimation(currentAnimation);
          }
          if (!detecting) {
            startDetection();
          }
        } else {// 给出提示语，然后恢复到解锁状态
          handler.sendEmptyMessage(MSG_NO_UNLOCK_ALERT);
          unlockRb.setChecked(true);
        }
        break;
    }
  }

  /**
   * 开启检测
   */
  private void startDetection() {
    // Three outcomes when BLE is supported: Bluetooth off gives a toast; no link gives a connect
    // to the saved address or a trip to the BLE settings screen; an active link gives a CMD_LEARN
    // command.
    if (DeviceUtil.getSdkVersion() >= 18) {
      // 检查蓝牙是否打开
      if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
        // Only an adapter that exists and is disabled blocks here; a null adapter falls through to
        // the connection checks.
        ToastUtil.showToast(this, getResources().getString(R.string.bluetooth_off));
      } else if (bleManager != null && bleManager.getState() != 1) {
        // 在Shared Preference中读取目标地址
        deviceAddress = sharedPrefStore.getWantConnectMacAddr();
        if (deviceAddress != null) {
          ToastUtil.showToast(this, getResources().getString(R.string.isconnecting));
          // Resets the shared retry counter so the reconnect loop in message 101, status 3, starts
          // from zero for this attempt.
          BleManager.connectRetries = 0;
          bleManager.connect(true, deviceAddress);
        } else {
          ToastUtil.showToast(this, getResources().getString(R.string.current_isdisconnect));
          Intent intent = new Intent(this, SettingForBleActivity.class);
          startActivity(intent);
          overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
      } else {
        // 发送遥控器学习命令/发送停止学习命令
        if (bleManager != null && bleManager.getState() == 1) {
          // Both branches issue the same CMD_LEARN call with no payload; detecting changes only
          // when onCommandReceived reports the device's answer.
          if (detecting) {// 停止学习
            bleManager.sendCommand(BleManager.CMD_LEARN, null, (short) 0, (byte) 0);
          } else {// 发送遥控器学习命令
            bleManager.sendCommand(BleManager.CMD_LEARN, null, (short) 0, (byte) 0);
          }
        }
      }
    } else {
      ToastUtil.showToast(this, getResources().getString(R.string.error_sdk_not_supported));
    }
  }

  /**
   * Fills the parameter panel from a learned frame and hides the hand hint. The fields read are
   * the frequency from offset 0, the chip code at byte 6, the coding at byte 7 and the pulse time
   * at bytes 8 and 9. HCS chips also show the chip ID from bytes 16 to 19 and the key nibble from
   * byte 20. The caller must pass a frame at least 21 bytes long.
   */
  private void showData(byte[] rawData) {
    fixedParamLayout.setVisibility(View.VISIBLE);
    picLayout.setVisibility(View.GONE);
    if (currentAnimation != null) {
      handIcon.clearAnimation();
      currentAnimation = null;
    }
    
    // 频率
    float freqVal = StringUtil.bytesToFloat(rawData, 0);
    // The formatter is rebuilt if missing; the pattern ".00" keeps two decimals, so 315.0 shows as
    // "315.00 MHz".
    if (freqFormat == null) {
      freqFormat = new DecimalFormat(".00");
    }
    frequencyText.setText(freqFormat.format(freqVal) + " MHz");
    // 芯片类型
    switch (rawData[6]) {
      // Byte 6 codes up to 0x10 are fixed-code chips and 0x80 to 0x83 are HCS chips; any other
      // value shows "ERROR".
      case 0x00:
        chipText.setText("NC_FORMAT");
        break;
      case 0x01:
        chipText.setText("XX226X");
        break;
      case 0x02:
        chipText.setText("XX1527");
        break;
      case 0x03:
        chipText.setText("HT6P20X");
        break;
      case 0x10:
        chipText.setText("UNDEF");
        break;
      case (byte) 0x80:
        chipText.setText("HCS30X");
        break;
      case (byte) 0x81:
        chipText.setText("HCS361");
        break;
      case (byte) 0x82:
        chipText.setText("HCS362");
        break;
      case (byte) 0x83:
        chipText.setText("HCSxxx");
        break;
      default:
        chipText.setText("ERROR");
        break;
    }

    // Only the five listed coding values change the label; any other byte 7 leaves the text from
    // the previous frame on screen.
    if (rawData[7] == 0x00) {
      codingText.setText("NC_CODE");
    } else if (rawData[7] == 0x01) {
      codingText.setText("MQST");
    } else if (rawData[7] == 0x02) {
      codingText.setText("PWM");
    } else if (rawData[7] == 0x04) {
      codingText.setText("PT226X");
    } else if (rawData[7] == 0x08) {
      codingText.setText("VPWM");
    }

    // Bytes 8 and 9 are passed in frame order to StringUtil.getPulseWidth, which returns the
    // microsecond value shown.
    byte[] pulseTimeBytes = new byte[2];
    pulseTimeBytes[0] = rawData[8];
    pulseTimeBytes[1] = rawData[9];
    pulseWidthText.setText(StringUtil.getPulseWidth(pulseTimeBytes) + " us");

    // The same test as message 3 uses for classification: an unsigned chip byte up to 0x10 is
    // fixed code, which has no chip ID or key value, so those rows are hidden but keep their
    // space.
    if ((rawData[6] & 0xff) <= 0x10) {
      chipIdLayout.setVisibility(View.INVISIBLE);
      keyValueLayout.setVisibility(View.INVISIBLE);
    } else {
      chipIdLayout.setVisibility(View.VISIBLE);
      keyValueLayout.setVisibility(View.VISIBLE);
      // Bytes are printed from 19 down to 16, so frame bytes 16..19 = 78 56 34 12 display as
      // "12345678"; %02X prints a negative byte as its unsigned hex, so 0xAB shows as "AB".
      chipIdText.setText(String.format("%02X", rawData[19]) + String.format("%02X", rawData[18]) + String.format("%02X", rawData[17]) + String.format("%02X", rawData[16]));
      // Upper nibble of byte 20; for 0xA3 this gives 10.
      int keyVal = (rawData[20] & 0xff) >> 4;
      String keyValStr = Integer.toBinaryString(keyVal);
      if (keyValStr.length() < 4) {
        // Left-pads to four binary digits; for keyVal 3 the string "11" becomes
        // "000011".substring(2), which is "0011".
        keyValStr = "0000".concat(keyValStr).substring(keyValStr.length());
      }
      // For keyVal 3 the row reads "03(0011)"; keyVal is at most 15, so the binary form never
      // exceeds four digits.
      keyValueText.setText(String.format("%02X", keyVal) + "(" + keyValStr + ")");
    }
  }

  @Override
  public void onConnectState(int status) {
    // Moves the status into arg1 of message 101 so the toast and reconnect logic run on the
    // handler's thread.
    handler.obtainMessage(101, status, -1).sendToTarget();
  }

  /**
   * Not needed by this screen; the only device events it acts on arrive through onConnectState and
   * onCommandReceived.
   */
  @Override
  public void onResponseCode(byte data) {

  }

  @Override
  public void onDataBlock(byte[] buff) {

  }

  @Override
  public void onProgress(int status) {

  }

  @Override
  public void onNfcState(int result) {

  }

  @Override
  public void onListReceived(ArrayList<String> addrList, int type) {

  }

  @Override
  public void onDataReceived(byte[] buff, byte cmd) {

  }

  /**
   * 存储读取或学习到的KLQ数据,在这边得到，不用悬挂在主activity上
   */
  @Override
  public void onCommandReceived(byte cmd, byte[] data, byte errCode) {
    // Only learn replies matter here. errCode -1 and -128 are the signed forms of 0xFF and 0x80,
    // compared against the byte as received.
    if (cmd == BleManager.CMD_LEARN) {
      if (errCode == -1) {// 返回学习到的数据
        // Cleared before posting, so by the time message 3 runs, the screen is already treated as
        // idle.
        detecting = false;
        // 发送Handler
        Message msg = handler.obtainMessage(3);
        Bundle b = new Bundle();
        b.putByteArray("_byteArray", data);
        msg.setData(b);
        handler.sendMessage(msg);
      } else if (errCode == 0) {// 命令解析成功，开始检测
        // The only place detecting becomes true, so the UI reports learning only after the device
        // confirms the command.
        detecting = true;
        if (handler != null) {
          handler.sendEmptyMessage(1);
        }
      } else if (errCode == 98) {// 强干扰
        // Strong interference ends the session; message 8 then stops the animation and offers a
        // retry.
        detecting = false;
        if (handler != null) {
          handler.sendEmptyMessage(MSG_INTERFERENCE_ALERT);
        }
      } else if (errCode == -128) {// 检测结束
        detecting = false;
        if (handler != null) {
          handler.sendEmptyMessage(2);
        }
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Runs once, on the first focus after initViews, so returning to this screen later does not
    // start another session by itself.
    if (hasFocus && firstFocus) {
      firstFocus = false;
      if (!detecting) {
        startDetection();
        if(currentAnimation == null) {
          currentAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation_unlock);
        }
        handIcon.startAnimation(currentAnimation);
      }
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    if (DeviceUtil.getSdkVersion() >= 18) {
      if (bleManager != null) {
        // Callbacks are registered only while the screen is resumed, so replies that arrive while
        // it is paused are not handled here.
        bleManager.addBleCallback(this);
        bleManager.addDeviceCallback(this);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (DeviceUtil.getSdkVersion() >= 18) {
      if (bleManager != null) {
        bleManager.removeBleCallback(this);
        bleManager.removeDeviceCallback(this);
      }
    }
    if (handler != null) {
      // Cancels a pending auto-advance to the next tab so it cannot fire while the screen is
      // paused; the advance is not restored on resume.
      handler.removeCallbacks(retryRunnable);
    }
  }

  @Override
  public void onBackPressed() {
    // Same two-step behaviour as the on-screen back button: the first press stops learning, the
    // next press leaves.
    if (detecting) {// 检测过程中按返回键，停止检测
      if (bleManager != null && bleManager.getState() == 1) {
        // 发送停止学习遥控器信息
        bleManager.sendCommand(BleManager.CMD_LEARN, null, (short) 0, (byte) 0);
      } else {
        detecting = false;
      }
    } else {
      finish();
      overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (helper != null) {
      helper.removeActivity(this);
    }
    // Clears a pending generate request, then cancels the Timer so no further ticks are posted
    // after the screen is gone.
    generateRequested = false;
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * All message codes are handled here; codes 1, 2, 3, 7 and 101 are plain literals shared with
   * the sending code.
   */
  private static class ActivityHandler extends Handler {

    WeakReference<RemoteCopyDetectActivity> activityRef = null;
    RemoteCopyDetectActivity activity = null;

    /**
     * The activity is read from the reference once and kept in a field; every case below goes
     * through that field.
     */
    public ActivityHandler(RemoteCopyDetectActivity remoteCopyDetectActivity) {
      this.activityRef = new WeakReference<RemoteCopyDetectActivity>(remoteCopyDetectActivity);
      this.activity = this.activityRef.get();
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Messages are ignored when no activity was obtained.
      if (activity != null) {
        switch (msg.what) {
          case MSG_TICK:
            if (activity.startIcon != null) {
              // Shows the frame the Timer thread last selected.
              activity.startIcon.setBackgroundResource(activity.iconIds[activity.iconIndex]);
            }
            break;
          // 开始检测，启动图标动画
          case 1:
            // Learning has started: reset the frame index and build a fresh Timer and task,
            // because cancelled ones cannot be scheduled again.
            activity.iconIndex = 0;
            // A cancelled Timer or TimerTask cannot be scheduled again. An existing pair is cancelled
            // first, then a new pair is created.
            if (activity.timer != null) {
              activity.timer.cancel();
              activity.timer = null;
            }
            if (activity.animationTask != null) {
              activity.animationTask.cancel();
              activity.animationTask = null;
            }
            activity.timer = new Timer();
            activity.animationTask = activity.new AnimationTask();
            if (activity.currentState == STATE_UNLOCK) {
              if (activity.statusText != null) {
                activity.statusText.setText(activity.getResources().getString(R.string.detection_unlock));
              }
              // The hand hint starts only when its panel is showing and nothing is running, so a
              // tab that already shows data keeps its parameter panel.
              if (activity.picLayout.getVisibility() == View.VISIBLE && activity.currentAnimation == null) {
                activity.currentAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.translate_animation_unlock);
                activity.handIcon.startAnimation(activity.currentAnimation);
              }
            } else if (activity.currentState == STATE_LOCK) {
              if (activity.statusText != null) {
                activity.statusText.setText(activity.getResources().getString(R.string.detection_lock));
              }
              if (activity.picLayout.getVisibility() == View.VISIBLE && activity.currentAnimation == null) {
                activity.currentAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.translate_animation_lockcar);
                activity.handIcon.startAnimation(activity.currentAnimation);
              }
            } else if (activity.currentState == STATE_TRUNK) {
              if (activity.statusText != null) {
                activity.statusText.setText(activity.getResources().getString(R.string.detection_trunk));
              }
              if (activity.picLayout.getVisibility() == View.VISIBLE && activity.currentAnimation == null) {
                activity.currentAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.translate_animation_trunk);
                activity.handIcon.startAnimation(activity.currentAnimation);
              }
            } else if (activity.currentState == STATE_TRUNK + 1) {
              if (activity.statusText != null) {
                activity.statusText.setText(activity.getResources().getString(R.string.detection_panic));
              }
              if (activity.picLayout.getVisibility() == View.VISIBLE && activity.currentAnimation == null) {
                activity.currentAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.translate_animation_panic);
                activity.handIcon.startAnimation(activity.currentAnimation);
              }
            }
            if (activity.timer != null) {
              // No initial delay and a 50 ms fixed period.
              activity.timer.scheduleAtFixedRate(activity.animationTask, 0L, 50L);
            }
            break;
          // 检测结束
          case 2:
            // End of learning. It stops the Timer, shows the finish icon and clears the hand hint.
            // A generate request made while learning was stopping is carried out here.
            if (activity.statusText != null) {
              activity.statusText.setText(activity.getResources().getString(R.string.detection_finish));
            }
            if (activity.timer != null) {
              activity.timer.cancel();
              activity.timer = null;
            }
            if (activity.animationTask != null) {
              activity.animationTask.cancel();
              activity.animationTask = null;
            }
            activity.startIcon.setBackgroundResource(R.drawable.detect_finish);
            if (activity.currentAnimation != null) {
              activity.handIcon.clearAnimation();
              activity.currentAnimation = null;
            }
            if (activity.generateRequested) {
              activity.handler.sendEmptyMessage(7);
            }
            break;
          case 101:
            // arg1 is the status from onConnectState; 0 means connecting, 1 connected, 2 unable to
            // connect, 3 retry wanted, and 4 and 5 each show an error text.
            switch (msg.arg1) {
              case 0:
                ToastUtil.showToast(activity, activity.getResources().getString(R.string.connecting));
                break;
              case 1:
                ToastUtil.showToast(activity, activity.getResources().getString(R.string.connected));
                // 刚接通，发送获取遥控器学习信息
                if (activity.bleManager != null && activity.bleManager.getState() == 1) {
                  // 未接受数据，发送获取遥控器学习命令
                  if (!activity.detecting) {
                    activity.startDetection();
                  }
                }
                break;
              case 2:
                ToastUtil.showToast(activity, activity.getResources().getString(R.string.unable_connect_device));
                // A failed connection also stops the icon animation.
                if (activity.timer != null) {
                  activity.timer.cancel();
                  activity.timer = null;
                }
                if (activity.animationTask != null) {
                  activity.animationTask.cancel();
                  activity.animationTask = null;
                }
                break;
              case 3:
                if (activity.bleManager == null || activity.bleManager.getState() != 1) {// 未连上则继续连接
                  // The counter is reset to 0 before a connection attempt, so it allows five
                  // reconnects (0 to 4 each pass). On the sixth retry request it is 5, so it
                  // resets and shows the timeout toast.
                  if (BleManager.connectRetries <= 4) {
                    BleManager.connectRetries++;
                    activity.deviceAddress = activity.sharedPrefStore.getWantConnectMacAddr();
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
                }
                break;
              case 4:
                ToastUtil.showToast(activity, activity.getResources().getString(R.string.code_133));
                break;
              case 5:
                ToastUtil.showToast(activity, activity.getResources().getString(R.string.code_129));
                break;
            }
            break;
          case MSG_RESET_RADIO:
            // Auto-advance after a learned key: unlock goes to lock, lock to trunk, trunk to
            // panic, and panic stays put. Checking the next button fires onCheckedChanged, which
            // starts the next session. Nothing moves while learning is in progress.
            if (activity.currentState == STATE_UNLOCK) {
              if (!activity.detecting) {
                activity.lockcarRb.setChecked(true);
              }
            } else if (activity.currentState == STATE_LOCK) {
              if (!activity.detecting) {
                activity.trunkRb.setChecked(true);
              }
            } else if (activity.currentState == STATE_TRUNK) {
              if (!activity.detecting) {
                activity.panicRb.setChecked(true);
              }
            } else if (activity.currentState == STATE_TRUNK + 1) {
              // 紧急键为最后一项，不再切换
            }
            break;
          // 必须先解锁
          case MSG_NO_UNLOCK_ALERT:
            // Shown when a tab other than unlock is chosen without an unlock frame, or when
            // generation is asked for without one; OK starts learning again if idle.
            new AlertDialogBuilder(activity).init().setTitle("").setMessage(activity.getResources().getString(R.string.pls_detection_unlock_first))
            .setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (!activity.detecting) {
                  activity.startDetection();
                }
              }
            }).show();
            break;
          // 停止学习，通过两次直接生成功能实现两次学习
          case MSG_DOUBLE_KEY_ALERT:
            // Shown when unlock is learned but no other key is; OK starts learning the current tab
            // again.
            new AlertDialogBuilder(activity).init().setTitle("").setMessage(activity.getResources().getString(R.string.pls_detection_doublekey))
            .setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (!activity.detecting) {
                  activity.startDetection();
                }
              }
            }).show();
            break;
          case 7:
            // 跳到创建遥控器界面
            activity.generateRequested = false;
            // Generation needs an unlock frame of at least 128 bytes plus at least one of lock,
            // trunk or panic with 128 or more bytes.
            if (activity.unlockData != null && activity.unlockData.length >= 128) {
              // 至少有一个功能码
              if ((activity.lockData != null && activity.lockData.length >= 128) 
                  || (activity.trunkData != null && activity.trunkData.length >= 128) 
                  || (activity.panicData != null && activity.panicData.length >= 128)) {
                // The edit screen is chosen by isHcs. That flag is set only when the unlock frame
                // is learned, and message 3 rejects later keys of the other family.
                if (activity.isHcs) {
                  activity.intent.setClass(activity, EditHCSRemotePropActivity.class);
                } else {
                  activity.intent.setClass(activity, EditFixedRemotePropActivity.class);
                }
                // All four frames are passed, including any still null; the keys are read by the
                // edit screens.
                Bundle remoteBundle = new Bundle();
                remoteBundle.putBoolean("_ishcsmcu", activity.isHcs);
                remoteBundle.putByteArray("_KLQUnLock", activity.unlockData);
                remoteBundle.putByteArray("_KLQLock", activity.lockData);
                remoteBundle.putByteArray("_KLQTrunk", activity.trunkData);
                remoteBundle.putByteArray("_KLQKLQPanic", activity.panicData);
                activity.intent.putExtras(remoteBundle);
                activity.startActivity(activity.intent);
                // This screen closes after handing off, so learning restarts from scratch if the
                // user comes back.
                activity.finish();
                activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
              } else {
                activity.handler.sendEmptyMessage(MSG_DOUBLE_KEY_ALERT);
              }
            } else {
              // 一个功能码都没有
              activity.handler.sendEmptyMessage(MSG_NO_UNLOCK_ALERT);
            }
            break;
          case MSG_INTERFERENCE_ALERT:
            // 强干扰，结束检测并提示
            activity.handler.sendEmptyMessage(2);
            new AlertDialogBuilder(activity).init().setCancelable(false).setTitle("").setMessage(activity.getResources().getString(R.string.strong_interference))
            .setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (!activity.detecting) {
                  activity.startDetection();
                }
              }
            }).show();
            break;
          case MSG_COPY_RETRY_ALERT:
            // 学习到的码类型与解锁键不一致，提示重新复制
            new AlertDialogBuilder(activity).init().setCancelable(false).setTitle("").setMessage(activity.getResources().getString(R.string.copy_try_again))
                .setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if (!activity.detecting) {
                      activity.startDetection();
                    }
                  }
                }).show();
            break;
          case 3:
            // A frame has arrived; message 2 is queued behind this one to finish the session's UI.
            if (activity.currentAnimation != null) {
              activity.handIcon.clearAnimation();
              activity.currentAnimation = null;
            }
            // 接受数据，结束检测
            if (activity.handler != null) {
              activity.handler.sendEmptyMessage(2);
            }
            // 停机后取到数据
            Bundle rawDataBundle = msg.getData();
            byte[] rawData = rawDataBundle.getByteArray("_byteArray");
            // The frame goes into the current tab's slot, replacing any earlier frame for that
            // key.
            if (activity.currentState == STATE_UNLOCK) {
              activity.unlockData = rawData;
            } else if (activity.currentState == STATE_LOCK) {
              activity.lockData = rawData;
            } else if (activity.currentState == STATE_TRUNK) {
              activity.trunkData = rawData;
            } else if (activity.currentState == STATE_TRUNK + 1) {
              activity.panicData = rawData;
            }
            // For unlock, isHcs and chipValid are both set from the chip byte. Later keys update
            // only chipValid, so the two differ exactly when a later key's family does not match
            // unlock's. Example: unlock 0x80 sets both true, then lock 0x02 sets chipValid false.
            if ((rawData[6] & 0xff) <= 0x10) {
              // 固定码
              if (activity.currentState == STATE_UNLOCK) {
                activity.isHcs = false;
                activity.chipValid = false;
              } else {
                activity.chipValid = false;
              }
            } else {
              // HCS码 
              if (activity.currentState == STATE_UNLOCK) {
                activity.isHcs = true;
                activity.chipValid = true;
              } else {
                activity.chipValid = true;
              }
            }
            activity.showData(rawData);
            if (activity.generateButton != null) {
              activity.generateButton.setVisibility(View.VISIBLE);
            }
            if (activity.isHcs != activity.chipValid) {
              if (activity.handler != null) {
                // Any pending advance is dropped first so a relearned key cannot leave two
                // advances queued.
                activity.handler.removeCallbacks(activity.retryRunnable);
              }
              activity.handler.sendEmptyMessage(MSG_COPY_RETRY_ALERT);
            } else {
              if (activity.handler != null) {
                activity.handler.removeCallbacks(activity.retryRunnable);
                // After panic, the last key, generation is tried right away; earlier keys instead
                // wait 2000 ms and then move to the next tab.
                if (activity.currentState == (STATE_TRUNK + 1)) {
                  // 尝试生成遥控器
                  if (activity.detecting) {// 停止学习，等待学习完成后生成
                    if (activity.bleManager != null && activity.bleManager.getState() == 1) {
                      // 发送停止学习遥控器信息
                      activity.bleManager.sendCommand(BleManager.CMD_LEARN, null, (short) 0, (byte) 0);
                      break;
                    }
                    // When no stop can be sent, the session is marked idle here so message 7 runs
                    // at once.
                    activity.detecting = false;
                  }
                  activity.handler.sendEmptyMessage(7);
                } else {
                  activity.handler.postDelayed(activity.retryRunnable, 2000);
                }
              }
            }
            break;
        }
      }
    }

  }
  
  /**
   * Posted 2000 ms after a matching key is learned; sends MSG_RESET_RADIO to move to the next tab.
   * Message 3 removes it before reposting, and onPause removes it too.
   */
  private Runnable retryRunnable = new Runnable() {
    public void run() {
      if (handler != null) {
        handler.sendEmptyMessage(MSG_RESET_RADIO);
      }
    }
  };
}
