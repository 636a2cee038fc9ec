/*
 * Robolectric tests for the brand's remote list, the remote detail screen, the note, price and
 * content editor, feedback, the advanced frequency setting and sharing, all served by the
 * KdServer. The list helper opens the list for a brand and waits for rows, tap clicks the row
 * whose RemoteControl has a given key id and returns the launch intent, and detail chains both
 * steps to build the detail screen. The edit helper opens the editor for a detail row, saves text
 * and passes the editor's result back through receiveResult so the detail reloads. login writes
 * the credentials into the same settings file the app reads.
 */
package com.torrorix.kd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.*;
import com.torrorix.kd.bean.RemoteControl;
import com.torrorix.kd.storage.BrandCache;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.stub.KdDevice;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.ConfirmDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RemoteTest extends KdTestBase {
	/**
	 * The extra the editors put in their result; the detail and list screens react to a value of
	 * 1.
	 */
	private static final String RC = PersonalNoteEditActivity.RETURN_CODE_KEY;

	@Test // a brand's remotes come from the server (logged in), are cached, open the detail, and reload after an edit
	public void listLoadsOpensDetailAndReloads() {
		login();
		ListRemoteControlsActivity l = list(1);
		ListView v = l.findViewById(R.id.listview);
		// Position 0 is not a remote, since tap starts at 1, so position 2 holds the second remote
		// of brand 1, key 102.
		View row = v.getAdapter().getView(2, null, v);
		assertEquals("大众", t(l.getWindow().getDecorView(), R.id.kind_tv));
		assertEquals("VW102", t(row, R.id.view_rc_partno));
		assertEquals("315.00MHz", t(row, R.id.view_rc_frequency));
		BrandCache c = new BrandCache(app, "1");
		// The cache for brand id "1" holds comma-separated text that starts with the first
		// remote's key, part number, FCC id and frequency.
		assertTrue(c.getData().startsWith("101,VW101,1,TXR101,433.92"));
		Intent i = tap(l, 102);
		assertEquals(RemoteControlDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("TXR102", ((RemoteControl) i.getSerializableExtra("rcontrolbeantag")).getFccId());
		// The cache is emptied first, so finding VW103 in it again proves that result code 1 with
		// return code 1 made the list fetch from the server again.
		c.saveData("");
		shadowOf(l).receiveResult(i, 1, new Intent().putExtra(RC, 1));
		waitFor(() -> c.getData().contains("VW103"));
	}

	@Test // the detail shows the record; displayFlag 0 in red; not logged in, the note rows only toast
	public void detailShowsRemote() throws Exception {
		// An empty 402.bin in the encode data directory is enough for the detail screen to report
		// the bin as on the card.
		File bin = new File(AppConstants.ENCODE_DATA_DIR, "402.bin");
		bin.getParentFile().mkdirs();
		bin.createNewFile();
		RemoteControlDetailActivity d = detail(4, 402);
		View w = d.getWindow().getDecorView();
		TextView pn = d.findViewById(R.id.customizePartNoTv);
		assertEquals("AD402", pn.getText().toString());
		assertEquals(app.getColor(R.color.red), pn.getCurrentTextColor());
		assertEquals("TXR402", t(w, R.id.fccId_tv));
		assertEquals("433.92MHz", t(w, R.id.frequency_tv));
		assertEquals(s(R.string.kdVer_official), t(w, R.id.kdVerStyle_tv));
		assertEquals(s(R.string.codeHelp_defalut), t(w, R.id.expand_text_view));
		assertEquals("2026-11-23", t(w, R.id.kdVerupdatetime_tv));
		assertEquals(s(R.string.bin_onsdcard), t(w, R.id.bin_isexit_tv));
		// When not logged in, the note and content rows show the no-login toast, the price row its
		// own default toast, and feedback the feedback no-login toast.
		toasts(d, R.id.personalnote_rl, R.string.kd_personal_note_no_login);
		toasts(d, R.id.content_rl, R.string.kd_personal_note_no_login);
		toasts(d, R.id.retailprice_rl, R.string.kd_personal_note_defalut);
		toasts(d, R.id.remoteFeedback_rl, R.string.kd_feedback_nologin_defalut);
		// Key 103 has no bin file and is not logged in, so its bin status reads need-network and
		// its part number is drawn in black.
		w = detail(1, 103).getWindow().getDecorView();
		assertEquals(s(R.string.kdVer_other), t(w, R.id.kdVerStyle_tv));
		assertEquals("Copy with the PC tool", t(w, R.id.expand_text_view));
		assertEquals(s(R.string.bin_neednetwork), t(w, R.id.bin_isexit_tv));
		assertEquals(app.getColor(R.color.black), ((TextView) w.findViewById(R.id.customizePartNoTv)).getCurrentTextColor());
	}

	@Test // logged in: note, price and content saved in the editor reload into the detail; feedback saved and shown
	public void notesPriceAndFeedback() {
		login();
		RemoteControlDetailActivity d = detail(8, 801);
		waitFor(() -> d.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(s(R.string.bin_notonsdcard), t(d.getWindow().getDecorView(), R.id.bin_isexit_tv));
		// The editor flags are 2 for the note, 4 for the price and 3 for the content, which edit
		// checks against the editFlag extra.
		edit(d, R.id.personalnote_rl, 2, "Fits 2019, blue");
		waitFor(() -> t(d.getWindow().getDecorView(), R.id.kd_personal_note_tv).equals("Fits 2019, blue"));
		edit(d, R.id.retailprice_rl, 4, "1,250.00");
		// The saved price comes back with a "$" prefix in the detail row.
		waitFor(() -> t(d.getWindow().getDecorView(), R.id.kd_retailprice_tv).equals("$1,250.00"));
		edit(d, R.id.content_rl, 3, "Box 4, shelf 2");
		waitFor(() -> d.findViewById(R.id.loading).getVisibility() == View.GONE);
		// A second edit returns the text the editor showed when it opened, which proves the
		// content saved earlier was loaded back into it.
		assertEquals("Box 4, shelf 2", edit(d, R.id.content_rl, 3, "Box 5"));
		waitFor(() -> d.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals("1,250.00", edit(d, R.id.retailprice_rl, 4, "9"));
		d.findViewById(R.id.remoteFeedback_rl).performClick();
		Activity f = Robolectric.buildActivity(FeedbackNoteEditActivity.class, nextStarted(d)).setup().get();
		((EditText) f.findViewById(R.id.edit_value_et)).setText("Works, range is short");
		f.findViewById(R.id.edit_save_btn).performClick();
		waitFor(f::isFinishing);
		assertEquals(1, shadowOf(f).getResultCode());
		// A fresh detail screen built from the same intent must load the saved feedback from the
		// server.
		RemoteControlDetailActivity d2 = Robolectric.buildActivity(RemoteControlDetailActivity.class, d.getIntent()).setup().get();
		waitFor(() -> t(d2.getWindow().getDecorView(), R.id.kd_remotefeedback_note_tv).equals("Works, range is short"));
		d2.findViewById(R.id.remoteFeedback_rl).performClick();
		Activity r = Robolectric.buildActivity(DisplayRemoteFeedbackActivity.class, nextStarted(d2)).setup().get();
		waitFor(() -> t(r.getWindow().getDecorView(), R.id.edit_feedback_tv).equals("Works, range is short"));
	}

	@Test // advanced settings: the frequency entered goes into the buffer that reader generation sends
	public void advancedSettingsFrequency() throws Exception {
		File bin = new File(AppConstants.ENCODE_DATA_DIR, "101.bin");
		bin.getParentFile().mkdirs();
		// Downloads 101.bin from the server into the encode data directory, so generation has data
		// to send.
		try (InputStream in = new URL(server.baseUrl() + "kdimg/codeData/101.bin").openStream()) {
			Files.write(bin.toPath(), in.readAllBytes());
		}
		KdDevice kd = KdDevice.attach(MAC);
		store().setWantConnectMacAddr(MAC);
		RemoteControlDetailActivity d = detail(1, 101);
		d.findViewById(R.id.generate_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.advancedsettings_rl).performClick();
		Intent i = nextStarted(d);
		// The frequency extra starts at the remote's 433.92.
		assertEquals(433.92f, i.getFloatExtra("_frequency", 0), 0);
		Activity f = Robolectric.buildActivity(FrequencyUpdateActivity.class, i).setup().get();
		EditText e = f.findViewById(R.id.edit_value_et);
		// A value with a trailing letter is refused with a toast, and the screen stays open.
		e.setText("315.5x");
		f.findViewById(R.id.edit_save_btn).performClick();
		assertEquals(s(R.string.edit_frequency_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		e.setText("315.50");
		f.findViewById(R.id.edit_save_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		Intent res = shadowOf(f).getResultIntent();
		assertEquals(315.5f, res.getFloatExtra("_frequency", 0), 0);
		Dialog old = ShadowDialog.getLatestDialog();
		shadowOf(d).receiveResult(i, Activity.RESULT_OK, res);
		// The detail screen shows a new dialog after it receives the result; the wait compares
		// dialogs by identity.
		waitFor(() -> ShadowDialog.getLatestDialog() != old);
		ShadowDialog.getLatestDialog().findViewById(R.id.wriedgeneration_rl).performClick();
		waitFor(() -> kd.lastCommand() == 16);
		// The last command sent must be 16, and the four payload bytes starting at 3906 must equal
		// floatToBytes(315.5f).
		assertArrayEquals(StringUtil.floatToBytes(315.5f), Arrays.copyOfRange(kd.lastPayload(), 3906, 3910));
	}

	@Test // share: screenshot with "Shared by <name>" in its title saved on the card and sent to the chooser
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareSavesScreenshotAndStartsChooser() throws Exception {
		login();
		RemoteControlDetailActivity d = detail(1, 101);
		// The share action saves its screenshot at this path under the card root.
		File jpg = new File(CARD.toFile(), "KeyDiyEntry/kdcontrol_enshare.jpg");
		d.findViewById(R.id.share_iv).performClick();
		Bitmap shot = BitmapFactory.decodeByteArray(Files.readAllBytes(jpg.toPath()), 0, (int) jpg.length());
		TextView title = d.findViewById(R.id.rcdetailtitle_tv);
		int[] at = new int[2];
		title.getLocationInWindow(at);
		// Scans the title's rows in the screenshot for pixels whose red channel is above 160 and
		// records their leftmost and rightmost x positions.
		int left = shot.getWidth(), right = 0;	// the white title text's extent in the picture
		for (int y = at[1]; y < at[1] + title.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				if (Color.red(shot.getPixel(x, y)) > 160) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		// The bright span must be wider than the measured width of the share prefix plus "dem", so
		// the drawn title includes at least that much of the shared-by text with the login name.
		assertTrue(right - left > title.getPaint().measureText(s(R.string.share_hero) + "dem"));
		// The chooser wraps the send intent, which carries the picture's file Uri and text that
		// starts with the share message.
		Intent c = nextStarted(d), send = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		assertEquals(Uri.fromFile(jpg), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(s(R.string.share_msg)));
	}

	private void login() {
		SettingsStore u = store();
		u.setLoginName("demo");
		// The password is stored empty, while the user id and a server tag of 22 mark the user as
		// logged in.
		u.setLoginPwd("");
		u.setLoginUserId("demo");
		u.setLoginUserIdServerTag(22);
	}

	private static String t(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private ListRemoteControlsActivity list(int brand) {
		ListRemoteControlsActivity l = Robolectric.buildActivity(ListRemoteControlsActivity.class,
				new Intent().putExtra("brandid", brand).putExtra("brandname", "大众")).setup().get();
		ListView v = l.findViewById(R.id.listview);
		// Waits for more than one row, because position 0 is not a remote and at least one loaded
		// remote is needed.
		waitFor(() -> v.getCount() > 1);
		return l;
	}

	private static Intent tap(Activity l, int keyId) {
		ListView v = l.findViewById(R.id.listview);
		// The loop has no break, so every row with a matching key id is clicked, and only the
		// first launch in the queue is returned.
		for (int i = 1; i < v.getCount(); i++) {
			if (((RemoteControl) v.getItemAtPosition(i)).getKeyId() == keyId) {
				v.performItemClick(null, i, i);
			}
		}
		return nextStarted(l);
	}

	private RemoteControlDetailActivity detail(int brand, int keyId) {
		return Robolectric.buildActivity(RemoteControlDetailActivity.class, tap(list(brand), keyId)).setup().get();
	}

	private void toasts(Activity a, int row, int text) {
		a.findViewById(row).performClick();
		assertEquals(s(text), ShadowToast.getTextOfLatestToast());
	}

	private String edit(RemoteControlDetailActivity d, int row, int flag, String text) {
		d.findViewById(row).performClick();
		Intent i = nextStarted(d);
		assertEquals(flag, i.getIntExtra("editFlag", 0));
		Activity e = Robolectric.buildActivity(PersonalNoteEditActivity.class, i).setup().get();
		EditText et = e.findViewById(R.id.edit_value_et);
		String shown = et.getText().toString();
		// For the price editor a single space is saved first and must be refused with the
		// empty-price toast before the real text is entered.
		if (flag == 4) {
			et.setText(" ");
			e.findViewById(R.id.edit_save_btn).performClick();
			assertEquals(s(R.string.edit_price_empty), ShadowToast.getTextOfLatestToast());
		}
		et.setText(text);
		e.findViewById(R.id.edit_save_btn).performClick();
		waitFor(e::isFinishing);
		assertEquals(1, shadowOf(e).getResultCode());
		assertEquals(1, shadowOf(e).getResultIntent().getIntExtra(RC, 0));
		// Passes the editor's result intent back with code 1, which makes the detail screen reload
		// the saved value.
		shadowOf(d).receiveResult(i, 1, shadowOf(e).getResultIntent());
		return shown;
	}
}
