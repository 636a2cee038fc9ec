/*
 * Robolectric tests of generating a KD key from RemoteControlDetailActivity over BLE. Each test
 * picks a remote from brand 1's list, opens its detail, and presses generate. It then steps
 * through the bin download alert, the ConfirmDialog, progress and error text, and NFC notices. The
 * kd field keeps the device attached on the first open so later opens in the same test reuse it,
 * and all dialog checks read ShadowDialog's newest dialog.
 */
package com.torrorix.kd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.ListRemoteControlsActivity;
import com.torrorix.kd.activity.RemoteControlDetailActivity;
import com.torrorix.kd.bean.RemoteControl;
import com.torrorix.kd.ble.BleManager;
import com.torrorix.kd.stub.KdDevice;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.view.ConfirmDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GenerateTest extends KdTestBase {
	private KdDevice kd;

	private static Dialog dlg() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * True only when a newest dialog exists, is showing, and its window shows the text; safe to
	 * call before any dialog appears.
	 */
	private static boolean up(String text) {
		return null != dlg() && dlg().isShowing() && shows(dlg().getWindow().getDecorView(), text);
	}

	/**
	 * Opens brand 1's remote list, waits for more than three rows, taps row pos, and returns the
	 * RemoteControl passed on to the detail screen.
	 */
	private static RemoteControl item(int pos) {
		ListRemoteControlsActivity l = Robolectric.buildActivity(ListRemoteControlsActivity.class,
				new Intent().putExtra(ListRemoteControlsActivity.BRAND_ID, 1)).setup().get();
		ListView v = l.findViewById(R.id.listview);
		waitFor(() -> v.getCount() > 3);
		v.performItemClick(null, pos, 0);
		return (RemoteControl) nextStarted(l).getSerializableExtra(RemoteControlDetailActivity.RCONTROL_BEAN_TAG);
	}

	private ActivityController<RemoteControlDetailActivity> open(RemoteControl rc) {
		// Deletes any cached bin for the key, so every open goes through a fresh download.
		new File(AppConstants.ENCODE_DATA_DIR, rc.getKeyId() + ".bin").delete();
		// Attaches the device only once, and stores its MAC as the address to connect to, so the
		// detail screen connects to it.
		if (null == kd) {
			kd = KdDevice.attach(MAC);
			store().setWantConnectMacAddr(MAC);
		}
		ActivityController<RemoteControlDetailActivity> c = Robolectric.buildActivity(RemoteControlDetailActivity.class,
				new Intent().putExtra(RemoteControlDetailActivity.RCONTROL_BEAN_TAG, rc)).setup();
		c.get().findViewById(R.id.generate_btn).performClick();
		return c;
	}

	/**
	 * Waits for the alert that offers the bin download with its download button, then accepts it.
	 */
	private void down() {
		waitFor(() -> up(s(R.string.EC_DOWN_BIN)) && up(s(R.string.down)));
		dlg().findViewById(R.id.view_alert_positive).performClick();
	}

	/**
	 * Waits for the ConfirmDialog to show and returns its title colour, which tells the blue state
	 * from the gray one.
	 */
	private int confirmColor() {
		waitFor(() -> dlg() instanceof ConfirmDialog && dlg().isShowing());
		return ((ColorDrawable) dlg().findViewById(R.id.view_confirm_title).getBackground()).getColor();
	}

	/**
	 * Builds a generate frame whose 16-bit field carries GEN_NFC in the high byte and state in the
	 * low byte, for example GEN_NFC << 8 | 2. It puts that frame on the notify characteristic of
	 * the newest GATT opened to the device, delivers it through the GATT callback, then drains the
	 * looper.
	 */
	private void nfc(int state) {
		List<BluetoothGatt> gs = shadowOf(((BluetoothManager) app.getSystemService("bluetooth")).getAdapter()
				.getRemoteDevice(MAC)).getBluetoothGatts();
		BluetoothGatt g = gs.get(gs.size() - 1);
		BluetoothGattCharacteristic c = g.getService(BleManager.SERVICE_UUID).getCharacteristic(BleManager.NOTIFY_UUID);
		c.setValue(BleManager.frame(BleManager.CMD_GENERATE, (byte) 0, (short) (BleManager.GEN_NFC << 8 | state), null));
		shadowOf(g).getGattCallback().onCharacteristicChanged(g, c);
		ShadowLooper.idleMainLooper();
	}

	/** Connect, download the bin, reader generation with progress and sound, record and upload the key. */
	@Test
	public void generatesRemoteAndUploadsKey() throws Exception {
		// Keys already uploaded by user "21" before this run; this may be null.
		String was = server.keysUploadedBy("21");
		RemoteControlDetailActivity d = open(item(1)).get();
		down();
		// A blue title means the phone can generate this remote; the connecting and connected
		// toasts were seen on the way.
		assertEquals(app.getColor(R.color.blue_new), confirmColor());
		assertTrue(ShadowToast.showedToast(s(R.string.isconnecting)) && ShadowToast.showedToast(s(R.string.connected)));
		dlg().findViewById(R.id.wriedgeneration_rl).performClick();
		// The download saved the bin under the key id, 4096 bytes long.
		byte[] bin = Files.readAllBytes(new File(AppConstants.ENCODE_DATA_DIR, "101.bin").toPath());
		assertEquals(4096, bin.length);
		String half = s(R.string.EC_PRODUCT_PROGRESS) + "50%";
		// Runs main-looper tasks one at a time, up to 200, so the test can stop while the progress
		// reads exactly 50% instead of idling past it.
		for (int i = 0; i < 200 && !up(half); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(up(half));
		assertEquals(16, kd.lastCommand());
		// The device's last command carried the whole downloaded bin as its payload.
		assertArrayEquals(bin, kd.lastPayload());
		waitFor(() -> up(s(R.string.EC_PRODUCT_SUCCESS)));
		// The private mediaPlayer field is read by reflection; it must be started, meaning the
		// success sound played.
		MediaPlayer mp = ReflectionHelpers.getField(d, "mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		waitFor(() -> !Objects.equals(was, server.keysUploadedBy("21")));
		// The key id is appended to the uploaded list, or starts the list when there was none.
		assertEquals(null == was ? "101" : was + ",101", server.keysUploadedBy("21"));
		// Once the upload is done, the locally recorded key list becomes empty.
		waitFor(() -> "".equals(store().getMatRemote()));
	}

	/** Gray dialog for a bin without the mark, PC dialog for a non-official remote or an unreadable version type; an unknown key's 404 fails the download and saves nothing. */
	@Test
	public void remotesThePhoneCannotMake() {
		// Remote 2 reaches the ConfirmDialog but with a gray title.
		open(item(2));
		down();
		assertEquals(app.getColor(R.color.gray), confirmColor());
		// Remote 3 goes straight to the make-by-PC notice without a download step.
		open(item(3));
		waitFor(() -> up(s(R.string.MakeKDByPC)));
		RemoteControl rc = item(1);
		// Key id 999 is unknown to the server, so the download fails with its error toast and
		// leaves no file.
		rc.setKeyId(999);
		open(rc);
		down();
		waitFor(() -> ShadowToast.showedToast(s(R.string.EC_ERROR_DOWN_KDBIN)));
		assertFalse(new File(AppConstants.ENCODE_DATA_DIR, "999.bin").exists());
		rc = item(1);
		// An unreadable version type also leads to the make-by-PC notice.
		rc.setKdVersionType("x");
		open(rc);
		waitFor(() -> up(s(R.string.MakeKDByPC)));
	}

	/** Leaving the detail while the bin downloads: the finished download opens nothing on the closed screen. */
	@Test
	public void closedScreenIgnoresFinishedDownload() throws Exception {
		ActivityController<RemoteControlDetailActivity> c = open(item(1));
		down();
		// Destroys the detail screen while the bin is still downloading.
		c.pause().stop().destroy();
		// Waits until the file is complete and gives the download 300 ms to post its result. It
		// then drains the looper, so any result handling has run before the check that no
		// ConfirmDialog opened.
		waitFor(() -> new File(AppConstants.ENCODE_DATA_DIR, "101.bin").length() == 4096);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertFalse(dlg() instanceof ConfirmDialog);
	}

	/** A KD response code ends the generation with its error text. */
	@Test
	public void kdErrorCodeShowsItsText() {
		open(item(1));
		down();
		confirmColor();
		// Makes the device answer the next generation with code 5, which the screen shows as the
		// CRC error text in an error dialog.
		kd.failNextGeneration((byte) 5);
		dlg().findViewById(R.id.wriedgeneration_rl).performClick();
		waitFor(() -> up(s(R.string.EC_FILD_CRC)) && up(s(R.string.error)));
	}

	/** NFC states from the KD: countdown while waiting, found, closed. */
	@Test
	public void nfcDialogFollowsKdStates() {
		open(item(1));
		// Waits until the BLE manager reports state 1 before sending NFC notifications.
		waitFor(() -> BleManager.getInstance(app).getState() == 1);
		String wait = s(R.string.cannot_find_kd_nfc) + "\r\n", left = s(R.string.find_kd_nfc_countdown);
		nfc(1);
		// The first waiting notice starts its countdown at 30.
		assertTrue(up(wait + 30 + left));
		// Keeps sending the waiting state until the countdown shows a value from 20 to 29, proving
		// it counts down over time.
		waitFor(() -> {
			nfc(1);
			return IntStream.range(20, 30).anyMatch(n -> up(wait + n + left));
		});
		// State 2 shows the found notice with the press-key hint, and state 3 closes the dialog.
		nfc(2);
		assertTrue(up(s(R.string.find_kd_nfc)) && up(s(R.string.press_key_nfckd)));
		nfc(3);
		assertFalse(dlg().isShowing());
	}
}
