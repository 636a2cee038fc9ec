/*
 * Robolectric tests that drive the main screen, its "+" popup, the remote-copy detection screen
 * and the Bluetooth settings screen against a KdDevice attached at the start of each test. The rec
 * helper builds a 128-byte remote record, and hear passes it to the device and then drains the
 * main looper so the UI handlers run before the assertions. Launches are checked through
 * nextStarted, which takes intents from a queue in order, so each started call must match the next
 * launch. copyScreen stores the wanted device address before it builds the copy screen, then waits
 * until the status text reads the unlock prompt.
 */
package com.torrorix.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.FrequencyDetectionActivity;
import com.torrorix.kd.activity.KdNewProductGroupActivity;
import com.torrorix.kd.activity.KdVideoCenterActivity;
import com.torrorix.kd.activity.MainActivity;
import com.torrorix.kd.activity.RemoteCopyDetectActivity;
import com.torrorix.kd.activity.SettingForBleActivity;
import com.torrorix.kd.activity.SupportCentersActivity;
import com.torrorix.kd.ble.BleManager;
import com.torrorix.kd.remotecopy.activity.EditFixedRemotePropActivity;
import com.torrorix.kd.remotecopy.activity.EditHCSRemotePropActivity;
import com.torrorix.kd.stub.KdDevice;
import com.torrorix.kd.util.StringUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class KdTest extends KdTestBase {

	/**
	 * Builds a record whose first four bytes are the floatToBytes form of the frequency and whose
	 * index 6 holds the chip code, with the other set bytes fixed and all remaining bytes zero.
	 * With chip 2 the copy screen shows "XX1527", "PWM" and "400 us". With chip 0x80 it shows
	 * "HCS30X", chip id "12345678" and key value "0A(1010)".
	 */
	private static byte[] rec(float f, int chip) {
		byte[] r = new byte[128];
		System.arraycopy(StringUtil.floatToBytes(f), 0, r, 0, 4);
		r[6] = (byte) chip;
		r[7] = 2;
		r[8] = (byte) 0x90;
		r[9] = 1;
		r[16] = 0x78;
		r[17] = 0x56;
		r[18] = 0x34;
		r[19] = 0x12;
		r[20] = (byte) 0xA3;
		return r;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Takes one intent from the started-activity queue, so a test that expects two launches must
	 * call this twice, in launch order.
	 */
	private static void started(Activity a, Class<?> c) {
		assertEquals(c.getName(), nextStarted(a).getComponent().getClassName());
	}

	/**
	 * Only the most recent dialog is checked, so text in an older dialog does not count, and the
	 * text must be in a shown TextView under its decor view.
	 */
	private static boolean dialogSays(String s) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d.isShowing() && shows(d.getWindow().getDecorView(), s);
	}

	// clicks item i of the "+" popup
	private static void plus(MainActivity m, int i) {
		m.findViewById(R.id.moreIV).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup must hold exactly two items, so every test that uses plus breaks if an entry
		// is added to the menu.
		assertEquals(2, menu.getAdapter().getCount());
		menu.performItemClick(null, i, i);
		// Runs the work the click posted, such as toasts, connection steps and dialogs, before the
		// caller makes its checks.
		ShadowLooper.idleMainLooper();
	}

	private ActivityController<RemoteCopyDetectActivity> copyScreen() {
		store().setWantConnectMacAddr(MAC);
		ActivityController<RemoteCopyDetectActivity> c = Robolectric.buildActivity(RemoteCopyDetectActivity.class).setup().windowFocusChanged(true);
		// The wait ends only when the status text equals the unlock prompt, and it fails after the
		// ten-second limit in waitFor.
		waitFor(() -> text(c.get(), R.id.rcstatueTV).equals(c.get().getString(R.string.detection_unlock)));
		return c;
	}

	private static void hear(KdDevice kd, float f, int chip) {
		kd.hearRemote(rec(f, chip));
		ShadowLooper.idleMainLooper();
	}

	// "+" item 0: frequency detection (settings without a saved KD, else connect and detect)
	@Test
	public void plusFrequencyDetection() {
		KdDevice kd = KdDevice.attach(MAC);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No device address is saved yet, so item 0 opens the settings screen instead of
		// connecting.
		plus(m, 0);
		started(m, SettingForBleActivity.class);
		store().setWantConnectMacAddr(MAC);
		// With an address saved, the same item first shows the connecting and connected toasts and
		// then starts the detection screen.
		plus(m, 0);
		assertTrue(ShadowToast.showedToast(m.getString(R.string.connecting)));
		assertTrue(ShadowToast.showedToast(m.getString(R.string.connected)));
		Intent i = nextStarted(m);
		assertEquals(FrequencyDetectionActivity.class.getName(), i.getComponent().getClassName());
		FrequencyDetectionActivity f = Robolectric.buildActivity(FrequencyDetectionActivity.class, i).setup().get();
		// Lets the detection screen finish its start-up work before the record arrives; 433.92 is
		// then shown with two decimals and " MHz".
		ShadowLooper.idleMainLooper();
		hear(kd, 433.92f, 2);
		assertEquals("433.92 MHz", text(f, R.id.ble_frequency_tv));
	}

	// "+" item 1: remote copy needs firmware thk >= 8, else the regenerate dialog
	@Test
	public void plusRemoteCopyChecksFirmware() {
		KdDevice kd = KdDevice.attach(MAC);
		store().setWantConnectMacAddr(MAC);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		plus(m, 1);
		started(m, RemoteCopyDetectActivity.class);
		// A firmware value of 7 fails the check on the second tap, so nothing starts and one
		// dialog shows both the regeneration title and the firmware message.
		kd.setFirmware(7);
		plus(m, 1);
		assertNull(nextStarted(m));
		assertTrue(dialogSays(m.getString(R.string.Copy_regeneration)));
		assertTrue(dialogSays(m.getString(R.string.fwforcopymake)));
	}

	// remote copy: learn unlock, lock, trunk, panic (fixed code) and open the fixed-code editor
	@Test
	public void copyLearnsFourKeys() {
		KdDevice kd = KdDevice.attach(MAC);
		RemoteCopyDetectActivity a = copyScreen().get();
		// The four frequencies are learned in order as unlock, lock, trunk and panic, as the
		// editor labels below confirm.
		float[] fr = { 433.92f, 315f, 868.35f, 434.42f };
		for (int k = 0; k < 4; k++) {
			hear(kd, fr[k], 2);
			if (k == 0) {
				assertEquals("433.92 MHz", text(a, R.id.frequency_parTv));
				assertEquals("XX1527", text(a, R.id.chipTv));
				assertEquals("PWM", text(a, R.id.codingTv));
				assertEquals("400 us", text(a, R.id.pulse_widthTv));
			}
			// After each of the first three records the looper clock moves on 2 s before the next
			// key is heard; no wait follows the fourth record before the editor launch is read.
			if (k < 3) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			}
		}
		Intent i = nextStarted(a);
		assertEquals(EditFixedRemotePropActivity.class.getName(), i.getComponent().getClassName());
		// The panic record travels as a byte-array extra of the same 128 bytes that rec builds.
		assertEquals(128, i.getByteArrayExtra("_KLQKLQPanic").length);
		Activity e = Robolectric.buildActivity(EditFixedRemotePropActivity.class, i).setup().get();
		assertEquals("Unlock: 433.92 MHz  XX1527", text(e, R.id.edit_unlock_tv));
		// 315f prints as "315.00", which shows that the editor also formats frequencies with two
		// decimals.
		assertEquals("Lock: 315.00 MHz  XX1527", text(e, R.id.edit_lock_tv));
		assertEquals("Trunk: 868.35 MHz  XX1527", text(e, R.id.edit_trunk_tv));
		assertEquals("Panic: 434.42 MHz  XX1527", text(e, R.id.edit_panic_tv));
	}

	// remote copy of an HCS remote: chip id and key value, HCS editor with the chip id
	@Test
	public void copyHcsRemote() {
		KdDevice kd = KdDevice.attach(MAC);
		RemoteCopyDetectActivity a = copyScreen().get();
		hear(kd, 433.92f, 0x80);
		assertEquals("HCS30X", text(a, R.id.chipTv));
		assertEquals("12345678", text(a, R.id.chip_idTv));
		assertEquals("0A(1010)", text(a, R.id.key_valueTv));
		// The same HCS record is heard a second time after 2 s of looper time, and only then is
		// generate pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		hear(kd, 433.92f, 0x80);
		a.findViewById(R.id.generatenow_btn).performClick();
		ShadowLooper.idleMainLooper();
		Intent i = nextStarted(a);
		assertEquals(EditHCSRemotePropActivity.class.getName(), i.getComponent().getClassName());
		Activity e = Robolectric.buildActivity(EditHCSRemotePropActivity.class, i).setup().get();
		assertEquals("Lock: 433.92 MHz  HCS30X  Chip ID 12345678", text(e, R.id.edit_lock_tv));
	}

	// remote copy alerts: lock before unlock, generate with unlock only
	@Test
	public void copyAlerts() {
		KdDevice kd = KdDevice.attach(MAC);
		RemoteCopyDetectActivity a = copyScreen().get();
		// Pressing lock before unlock has been learned shows the unlock-first alert and leaves the
		// unlock button checked.
		a.findViewById(R.id.lockcar_rb).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialogSays(a.getString(R.string.pls_detection_unlock_first)));
		assertTrue(((RadioButton) a.findViewById(R.id.unlock_rb)).isChecked());
		hear(kd, 433.92f, 2);
		// With only unlock learned, generate shows the two-key alert and starts no screen.
		a.findViewById(R.id.generatenow_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialogSays(a.getString(R.string.pls_detection_doublekey)));
		assertNull(nextStarted(a));
	}

	// remote copy stopped without a connection: a new detection animates again, and closing the screen stops the timer
	@Test
	public void copyTimerRestartsAndStopsAtClose() throws Exception {
		KdDevice.attach(MAC);
		ActivityController<RemoteCopyDetectActivity> c = copyScreen();
		RemoteCopyDetectActivity a = c.get();
		// The connection is released before back is pressed, so detection stops with no device
		// connected.
		BleManager.getInstance(app).release();
		a.findViewById(R.id.backid).performClick();
		a.findViewById(R.id.start_detectremoteIV).performClick();
		// Reads the private field detecting by reflection, so renaming that field breaks this
		// test.
		waitFor(() -> (Boolean) ReflectionHelpers.getField(a, "detecting"));
		ShadowLooper.idleMainLooper();
		assertTrue(iconMoves(a));
		BleManager.getInstance(app).release();
		a.findViewById(R.id.backid).performClick();
		a.findViewById(R.id.backid).performClick();
		// After the screen is destroyed, the icon index must no longer change during a real sleep.
		c.pause().stop().destroy();
		assertFalse(iconMoves(a));
	}

	/**
	 * Compares the private iconIndex before and after 300 ms of wall-clock time without running
	 * the main looper, so a change counts only if it reaches the field during that sleep.
	 */
	private static boolean iconMoves(RemoteCopyDetectActivity a) throws InterruptedException {
		int before = ReflectionHelpers.getField(a, "iconIndex");
		Thread.sleep(300);
		return before != (int) ReflectionHelpers.getField(a, "iconIndex");
	}

	// Discovery rows, Bluetooth settings entry, and choosing a KD on the settings screen; the tab also opens on a device without the Bluetooth service
	@Test
	public void discoveryAndBleSettings() {
		BluetoothAdapter ad = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// With the adapter turned off, the Bluetooth row asks the system to enable it instead of
		// opening settings.
		shadowOf(ad).setEnabled(false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = c.get();
		m.findViewById(R.id.discovery_rb).performClick();
		ShadowLooper.idleMainLooper();
		m.findViewById(R.id.newproduct_ll).performClick();
		started(m, KdNewProductGroupActivity.class);
		m.findViewById(R.id.supportcenter_ll).performClick();
		started(m, SupportCentersActivity.class);
		m.findViewById(R.id.videocenter_ll).performClick();
		started(m, KdVideoCenterActivity.class);
		m.findViewById(R.id.frequencycheck_rl).performClick();
		assertTrue(dialogSays("This feature has been moved to the upper right corner \"+\"."));
		m.findViewById(R.id.bluetoothset_rl).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted(m).getAction());
		// Once a device is attached, the same row opens the settings screen.
		KdDevice.attach(MAC);
		m.findViewById(R.id.bluetoothset_rl).performClick();
		Intent i = nextStarted(m);
		assertEquals(SettingForBleActivity.class.getName(), i.getComponent().getClassName());
		c.pause();
		SettingForBleActivity s = Robolectric.buildActivity(SettingForBleActivity.class, i).setup().get();
		ListView lv = s.findViewById(R.id.ble_kd_lv);
		ShadowLooper.idleMainLooper();
		// The row must show both the device name "KD-4455" and its address.
		assertTrue(shows(lv, "KD-4455") && shows(lv, MAC));
		// The retry count is set to 3 beforehand, so the check below proves that choosing a device
		// resets it to 0 while saving the address.
		BleManager.connectRetries = 3;
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(MAC, store().getWantConnectMacAddr());
		assertEquals(0, BleManager.connectRetries);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(s.getString(R.string.connected)));
		// A state of 1 is what the manager reports once the connected toast has appeared.
		assertEquals(1, BleManager.getInstance(app).getState());
		MainActivity n = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ShadowContextImpl) Shadow.extract(n.getBaseContext())).removeSystemService(Context.BLUETOOTH_SERVICE);
		n.findViewById(R.id.discovery_rb).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(n.findViewById(R.id.newproduct_ll).isShown());
	}
}
