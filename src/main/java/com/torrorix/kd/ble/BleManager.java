/*
 * Singleton that owns one GATT connection to a KD device. connect opens the link, service
 * discovery finds the write and notify characteristics, and writing the notification descriptor
 * moves the state to 1 (ready). sendCommand builds a frame and writes it in 20-byte chunks, each
 * next chunk started from onCharacteristicWrite. Notifications go into a receive buffer, are cut
 * into checksummed frames and are dispatched to the registered BleCallback or DeviceCallback
 * listeners. A disconnect resets the flags and buffer and reports a state code.
 */
package com.torrorix.kd.ble;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.torrorix.kd.callback.BleCallback;
import com.torrorix.kd.callback.DeviceCallback;

/**
 * 与 KD 的 BLE 连接（API 18 BluetoothGatt）：连接、命令分帧发送、应答重组与分发。
 */
@SuppressLint("MissingPermission")
public class BleManager {

	/*
	 * 帧格式（两个方向相同，小端）：
	 * [0x55][cmd][tag][param lo][param hi][len lo][len hi][payload: len 字节][xor: 之前所有字节的异或]
	 * 手机写到 WRITE_UUID，每次 20 字节；KD 从 NOTIFY_UUID 通知，同样分段。
	 * 应答：cmd 16（生成）param hi = GEN_PROGRESS / GEN_NFC / GEN_CODE，param lo = 进度、NFC 状态或返回码；
	 *       cmd 96（学习）param lo = errCode（0 开始，-1 带 128 字节记录，98 强干扰，-128 结束）；
	 *       其他 cmd：带 tag 的数据（如 0x20/0x51 的四个固件字节）。
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor, written to ask the device to
	 * send notifications.
	 */
	public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final byte FRAME_HEAD = 0x55;
	public static final int HEADER_LEN = 7; // head..len hi；整帧 = HEADER_LEN + len + 1
	public static final int CHUNK = 20;
	public static final byte CMD_GENERATE = 16;
	public static final byte CMD_LEARN = 96;
	public static final int GEN_PROGRESS = 1, GEN_NFC = 2, GEN_CODE = 3;

	public static int connectRetries = 0;
	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	private static BleManager instance = null;

	private Context context;
	private BluetoothGatt gatt = null;
	private BluetoothGattCharacteristic writeChar = null;
	/**
	 * State codes as set below: 0 while connecting and 1 once notifications are enabled. 2 is the
	 * start value, the value after release, and the value after a disconnect that never reached 1.
	 * 3 follows a disconnect after reaching 1, and 4 or 5 follow disconnect status 133 or 129.
	 */
	private int state = 2;
	/**
	 * Set when the descriptor write completes; on disconnect it picks between state 3 and state 2.
	 */
	private boolean wasConnected = false;
	private boolean waiting = false; // 命令在等应答
	/**
	 * Read only by isBusy; it lets a caller hold off new commands while no answer is pending.
	 */
	private boolean paused = false;
	/**
	 * Cleared when a generate command is sent or the link drops, and set by the first GEN_NFC
	 * answer.
	 */
	private boolean nfcReady = false;
	/**
	 * The frame now being sent, with txPos as the offset of the next chunk; writeNext advances
	 * txPos until it reaches tx.length.
	 */
	private byte[] tx = new byte[0];
	private int txPos = 0;
	/**
	 * Holds the bytes of an incomplete frame from one notification to the next.
	 */
	private ByteArrayOutputStream rx = new ByteArrayOutputStream();
	/**
	 * Copy-on-write lists, so a callback may add or remove listeners while a dispatch loop
	 * iterates without a ConcurrentModificationException.
	 */
	private List<BleCallback> bleCallbacks = new CopyOnWriteArrayList<BleCallback>();
	private List<DeviceCallback> deviceCallbacks = new CopyOnWriteArrayList<DeviceCallback>();

	private BleManager(Context context) {
		this.context = context;
	}

	public static synchronized BleManager getInstance(Context context) {
		if (null == instance)
			instance = new BleManager(context.getApplicationContext());
		return instance;
	}

	/** 按帧格式组一帧 */
	public static byte[] frame(byte cmd, byte tag, short param, byte[] data) {
		// Null data gives an empty payload, so the frame is 8 bytes long.
		int len = null == data ? 0 : data.length;
		// For cmd 0x20, tag 0, param 0x0102 and data {0xAA}, the frame is 55 20 00 02 01 01 00 AA
		// DD, 9 bytes, where DD is the XOR of the first eight bytes.
		byte[] f = new byte[HEADER_LEN + len + 1];
		f[0] = FRAME_HEAD;
		f[1] = cmd;
		f[2] = tag;
		// Little-endian: the low byte comes first, and the cast keeps only 8 bits.
		f[3] = (byte) param;
		f[4] = (byte) (param >> 8);
		f[5] = (byte) len;
		f[6] = (byte) (len >> 8);
		if (len > 0)
			System.arraycopy(data, 0, f, HEADER_LEN, len);
		// The last byte starts at 0 when the array is created, so XOR-ing every earlier byte into
		// it leaves the checksum there.
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] ^= f[i];
		return f;
	}

	public void connect(boolean autoConnect, String address) {
		// The previous connection is closed first; its later events then fail the g != gatt check
		// in gattCallback and are ignored.
		if (null != gatt)
			gatt.close();
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		wasConnected = false;
		gatt = null;
		// Listeners hear state 0 before the connect request is made.
		setState(0);
		gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, autoConnect, gattCallback);
	}

	public void disconnect() {
		// This only requests a disconnect; the cleanup and the state report happen when
		// STATE_DISCONNECTED arrives.
		if (null != gatt)
			gatt.disconnect();
	}

	public void release() {
		// Closes at once without waiting for a callback, and sets state 2 directly without
		// notifying listeners.
		if (null != gatt)
			gatt.close();
		gatt = null;
		state = 2;
	}

	public int getState() {
		return state;
	}

	public boolean isBusy() {
		return waiting || paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isNfcReady() {
		return nfcReady;
	}

	public synchronized void sendCommand(byte cmd, byte[] data, short param, byte tag) {
		// Commands are dropped silently unless the link is in state 1.
		if (state != 1)
			return;
		// A new generate run needs a fresh NFC answer before isNfcReady returns true again.
		if (cmd == CMD_GENERATE)
			nfcReady = false;
		waiting = true;
		tx = frame(cmd, tag, param, data);
		txPos = 0;
		writeNext();
	}

	/** 写下一段，上一段写完（onCharacteristicWrite）再写 */
	private synchronized void writeNext() {
		if (null == gatt || txPos >= tx.length)
			return;
		// A 9-byte frame goes out in one write, while a 50-byte frame goes as chunks of 20, 20 and
		// 10 bytes.
		int end = Math.min(txPos + CHUNK, tx.length);
		writeChar.setValue(Arrays.copyOfRange(tx, txPos, end));
		txPos = end;
		// Only one chunk is written here, because Android allows one outstanding GATT write; the
		// next chunk waits for onCharacteristicWrite.
		gatt.writeCharacteristic(writeChar);
	}

	public void addBleCallback(BleCallback callback) {
		// A listener that is already registered is not added a second time.
		if (!bleCallbacks.contains(callback))
			bleCallbacks.add(callback);
	}

	public void removeBleCallback(BleCallback callback) {
		bleCallbacks.remove(callback);
	}

	public void addDeviceCallback(DeviceCallback callback) {
		if (!deviceCallbacks.contains(callback))
			deviceCallbacks.add(callback);
	}

	public void removeDeviceCallback(DeviceCallback callback) {
		deviceCallbacks.remove(callback);
	}

	private void setState(int newState) {
		state = newState;
		// Only BleCallback listeners hear state changes.
		for (BleCallback cb : bleCallbacks)
			cb.onConnectState(newState);
	}

	/** 通知数据：拼接后按帧拆开，校验不对的帧丢弃 */
	private synchronized void receive(byte[] value) {
		rx.write(value, 0, value.length);
		byte[] b = rx.toByteArray();
		int i = 0;
		// Needs more than 7 bytes from i, that is a full header plus at least one byte, before it
		// reads a frame.
		while (b.length - i > HEADER_LEN) {
			// Bytes are skipped until a 0x55 head, which resyncs the stream after noise.
			if (b[i] != FRAME_HEAD) {
				i++;
				continue;
			}
			// The length is little-endian, so bytes 05 01 give 0x0105, which is 261.
			int len = (b[i + 5] & 0xff) | (b[i + 6] & 0xff) << 8;
			// The frame is not complete yet, so it stays in the buffer from i and waits for the
			// next notification.
			if (b.length - i < HEADER_LEN + len + 1)
				break;
			byte x = 0;
			for (int k = i; k < i + HEADER_LEN + len; k++)
				x ^= b[k];
			if (x == b[i + HEADER_LEN + len])
				dispatch(b[i + 1], b[i + 2], b[i + 3], b[i + 4], Arrays.copyOfRange(b, i + HEADER_LEN, i + HEADER_LEN + len));
			// A frame with a bad checksum is still stepped over by its declared length.
			i += HEADER_LEN + len + 1;
		}
		// Only the unconsumed tail is kept; 30 buffered bytes with one 12-byte frame consumed
		// leave 18.
		rx.reset();
		rx.write(b, i, b.length - i);
	}

	/**
	 * status is param lo and kind is param hi from the frame header.
	 */
	private void dispatch(byte cmd, byte tag, byte status, byte kind, byte[] data) {
		if (cmd == CMD_GENERATE) {
			// Progress and NFC answers are intermediate and leave waiting set; only another kind,
			// such as GEN_CODE, ends a generate command.
			if (kind == GEN_PROGRESS) {
				for (BleCallback cb : bleCallbacks)
					cb.onProgress(status & 0xff);
			} else if (kind == GEN_NFC) {
				nfcReady = true;
				for (BleCallback cb : bleCallbacks)
					cb.onNfcState(status);
			} else {
				waiting = false;
				for (BleCallback cb : bleCallbacks)
					cb.onResponseCode(status);
			}
		} else if (cmd == CMD_LEARN) {
			// Every learn frame clears waiting, including the start and record frames, and only
			// DeviceCallback listeners receive it.
			waiting = false;
			for (DeviceCallback cb : deviceCallbacks)
				cb.onCommandReceived(cmd, data, status);
		} else {
			// Any other command ends with its first answer, which is passed on with its tag.
			waiting = false;
			for (BleCallback cb : bleCallbacks)
				cb.onDataReceived(data, tag);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Events from a connection that was closed or replaced are ignored.
			if (g != gatt)
				return; // 已关闭的旧连接
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Services must be discovered before characteristics can be looked up, so the link
				// is not ready yet.
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The connection is closed and forgotten, so writeNext stops. The flags and any
				// partial frame are also cleared, so a reconnect starts clean.
				g.close();
				gatt = null;
				waiting = false;
				nfcReady = false;
				rx.reset();
				// Status 133 and status 129 each get their own state code; otherwise the code is 3
				// if the link had been ready and 2 if it never was.
				if (status == 133)
					setState(4);
				else if (status == 129)
					setState(5);
				else
					setState(wasConnected ? 3 : 2);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERVICE_UUID);
			// A device without the service is disconnected, and the resulting state comes from the
			// disconnect callback.
			if (null == service) { // 不是 KD
				g.disconnect();
				return;
			}
			writeChar = service.getCharacteristic(WRITE_UUID);
			BluetoothGattCharacteristic notifyChar = service.getCharacteristic(NOTIFY_UUID);
			// Local notification alone is not enough; the device also needs its configuration
			// descriptor written, which the next lines do.
			g.setCharacteristicNotification(notifyChar, true);
			BluetoothGattDescriptor ccc = notifyChar.getDescriptor(CCC_UUID);
			ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			g.writeDescriptor(ccc);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			// Finishing the descriptor write is what marks the link ready and records that it was
			// connected.
			wasConnected = true;
			setState(1);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// Each finished chunk starts the next one, so a frame goes out in order.
			writeNext();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// Notification values are fed to the frame reassembler in the order they arrive.
			receive(c.getValue());
		}
	};
}
