/**
 * Stand-in for the KD device (the BLE key programmer), on Robolectric's Bluetooth shadows: it is found by an LE
 * scan, accepts the app's GATT connection and answers the frames BleManager writes (layout at BleManager's top).
 * Answers go out one frame per main-looper task, so tests see them after ShadowLooper.idleMainLooper().
 */
package com.torrorix.kd.stub;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torrorix.kd.ble.BleManager;

public class KdDevice {

	private final String mac;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final LinkedList<byte[]> out = new LinkedList<byte[]>();
	private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;
	private byte[] firmware = { 0x10, 0x00, 0x00, 0x01 }; // 01.00.00.10, thk 10 in byte 0
	private byte[] heard = null; // the remote in front of the KD, pressed once
	private Byte failCode = null;
	private boolean learning = false;
	private int lastCmd = -1;
	private byte[] lastPayload = null;

	private KdDevice(String mac) {
		this.mac = mac;
	}

	/** Switches Bluetooth on and puts a KD with this address in range. */
	public static KdDevice attach(String mac) {
		final KdDevice kd = new KdDevice(mac);
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName("KD-" + mac.replace(":", "").substring(8));
		shadowOf(device).setGattConnectionInterceptor(g -> kd.open(g));
		ScanResult result = new ScanResult(device, null, -50, 0L);
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		scanner.addScanResult(result);
		for (ScanCallback cb : scanner.getScanCallbacks())
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		return kd;
	}

	/** Firmware thk (0..99), sent as the two decimal digits in byte 0 ("%02x" then reads it back). */
	public void setFirmware(int thk) {
		firmware[0] = (byte) ((thk / 10) << 4 | thk % 10);
	}

	/** A remote (its 128-byte record) is pressed in front of the KD: learned now, or at the next learning start. */
	public void hearRemote(byte[] record128) {
		heard = record128;
		if (learning)
			press();
	}

	/** The next generation ends with this response code. */
	public void failNextGeneration(byte code) {
		failCode = code;
	}

	/** The last command the app sent (-1 before any), and its payload. */
	public int lastCommand() {
		return lastCmd;
	}

	public byte[] lastPayload() {
		return lastPayload;
	}

	// a new GATT connection from the app: offer the KD service, then connect (on the main looper)
	private void open(BluetoothGatt g) {
		BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BleManager.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		final ShadowBluetoothGatt sg = shadowOf(g);
		sg.addDiscoverableService(service);
		sg.allowCharacteristicNotification(notify);
		gatt = g;
		app = sg.getGattCallback();
		learning = false;
		out.clear();
		rx.reset();
		// sees every chunk the app writes, then hands the callback on to the app
		sg.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				receive(sg.getLatestWrittenBytes());
				app.onCharacteristicWrite(g, c, status);
			}

			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				app.onCharacteristicChanged(g, c);
			}
		});
		main.post(() -> sg.notifyConnection(mac));
	}

	private void receive(byte[] chunk) {
		rx.write(chunk, 0, chunk.length);
		byte[] b = rx.toByteArray();
		if (b.length < BleManager.HEADER_LEN)
			return;
		int len = (b[5] & 0xff) | (b[6] & 0xff) << 8;
		if (b.length < BleManager.HEADER_LEN + len + 1)
			return;
		rx.reset();
		byte x = 0;
		for (int i = 0; i < BleManager.HEADER_LEN + len; i++)
			x ^= b[i];
		if (b[0] != BleManager.FRAME_HEAD || x != b[BleManager.HEADER_LEN + len])
			return; // a bad frame gets no answer
		lastCmd = b[1] & 0xff;
		lastPayload = Arrays.copyOfRange(b, BleManager.HEADER_LEN, BleManager.HEADER_LEN + len);
		answer(b[1], b[2], lastPayload);
	}

	private void answer(byte cmd, byte tag, byte[] p) {
		if (cmd == 0x20) {
			send(BleManager.frame(cmd, tag, (short) 0, firmware.clone()));
		} else if (cmd == BleManager.CMD_GENERATE) {
			boolean nfc = tag == (byte) 0xAA; // phone emulation goes through the KD's NFC
			if (null != failCode) {
				gen(BleManager.GEN_PROGRESS, 0);
				gen(BleManager.GEN_CODE, failCode);
				failCode = null;
			} else if (p.length < 3906 || p[3904] != (byte) 0x88 || p[3905] != 0x48) {
				gen(BleManager.GEN_CODE, 4); // format error
			} else {
				if (nfc) {
					gen(BleManager.GEN_NFC, 1);
					gen(BleManager.GEN_NFC, 2);
				}
				for (int i = 0; i <= 100; i += 10)
					gen(BleManager.GEN_PROGRESS, i);
				if (nfc)
					gen(BleManager.GEN_NFC, 3);
				gen(BleManager.GEN_CODE, 0);
			}
		} else if (cmd == BleManager.CMD_LEARN) {
			learning = !learning;
			learn(learning ? 0 : -128, null);
			if (learning && null != heard)
				press();
		}
	}

	private void press() {
		learn(-1, heard);
		learn(-128, null);
		learning = false;
		heard = null;
	}

	private void gen(int kind, int value) {
		send(BleManager.frame(BleManager.CMD_GENERATE, (byte) 0, (short) (kind << 8 | value & 0xff), null));
	}

	private void learn(int errCode, byte[] record) {
		send(BleManager.frame(BleManager.CMD_LEARN, (byte) 0, (short) (errCode & 0xff), record));
	}

	// queues a frame; one frame goes out per main-looper task, in 20-byte notifications
	private void send(byte[] frame) {
		out.add(frame);
		if (out.size() == 1)
			main.post(this::flush);
	}

	private void flush() {
		byte[] f = out.peek();
		if (null == f)
			return;
		if (shadowOf(gatt).isConnected()) {
			for (int i = 0; i < f.length; i += BleManager.CHUNK) {
				notify.setValue(Arrays.copyOfRange(f, i, Math.min(i + BleManager.CHUNK, f.length)));
				app.onCharacteristicChanged(gatt, notify);
			}
		}
		out.poll();
		if (!out.isEmpty())
			main.post(this::flush);
	}
}
