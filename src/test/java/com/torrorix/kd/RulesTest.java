/*
 * Checks a set of app rules under Robolectric, using the fixtures this class gets from KdTestBase
 * (app, server, store, waitFor). Each test covers one group: separator splitting and byte order,
 * reading a cached brand record into the remote list, pinyin initials and brand order, and what a
 * failed request leaves behind. The last test turns the server's pages off and must turn them back
 * on in finally, so that later tests can still reach the server.
 */
package com.torrorix.kd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.ListRemoteControlsActivity;
import com.torrorix.kd.activity.LoginActivity;
import com.torrorix.kd.bean.KeyItem;
import com.torrorix.kd.bean.RemoteControl;
import com.torrorix.kd.storage.BrandCache;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtils;
import com.torrorix.kd.util.ItemComparator;
import com.torrorix.kd.util.PinyinHelper;
import com.torrorix.kd.util.StringUtil;

import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends KdTestBase {

	/**
	 * Sets only initial and name, the two fields the order test relies on.
	 */
	private static KeyItem item(String initial, String name) {
		KeyItem k = new KeyItem();
		k.setInitial(initial);
		k.setName(name);
		return k;
	}

	// Rules: "#|" is a literal separator; floats are little-endian; pulse widths unsigned little-endian.
	@Test
	public void splitAndByteOrder() {
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.split("a#|b", "#|"));
		// The separator is matched as the whole two-character string, so a trailing "#|" leaves no
		// empty last element, and a lone '#' or '|' does not split.
		assertArrayEquals(new String[] { "1" }, StringUtil.split("1#|", "#|"));
		assertArrayEquals(new String[] { "a#b|c" }, StringUtil.split("a#b|c", "#|"));
		byte[] buf = new byte[4096];
		// Offset 3906 is where KdServer's code data holds the frequency float, just after the 0x88
		// 0x48 marker at 3904; a delta of 0 demands an exact round trip.
		System.arraycopy(StringUtil.floatToBytes(433.92f), 0, buf, 3906, 4);
		assertEquals(433.92f, StringUtil.bytesToFloat(buf, 3906), 0f);
		int bits = Float.floatToIntBits(433.92f);
		assertArrayEquals(new byte[] { (byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24) },
				StringUtil.floatToBytes(433.92f));
		// Read unsigned with the low byte first, 0xff, 0x01 is 0x01ff = 255 + 256 = 511; a signed
		// read of 0xff would give a negative value instead.
		assertEquals(511, StringUtil.getPulseWidth(new byte[] { (byte) 0xff, 0x01 }));
	}

	// Rule: a cached record with empty trailing fields still lists, its fields "" or " ", never null.
	@Test
	public void recordWithEmptyTrailingFieldsLists() {
		// Brand "77" matches the brandid extra below, and the record is key id 9 and frequency
		// 433.92 followed by eight empty fields.
		new BrandCache(app, "77").saveData("9,P9,1,F9,433.92,,,,,,,,#|");
		Intent i = new Intent(app, ListRemoteControlsActivity.class).putExtra("brandid", 77).putExtra("brandname", "X");
		// setup() takes the activity through create, start and resume, so the list is filled
		// before it is read.
		ListView list = Robolectric.buildActivity(ListRemoteControlsActivity.class, i).setup().get().findViewById(R.id.listview);
		RemoteControl rc = (RemoteControl) list.getItemAtPosition(1);
		assertEquals(9, rc.getKeyId());
		assertEquals("433.92", rc.getFrequency());
		// Empty trailing fields come back as "" for some getters and " " for register time, so
		// callers cannot assume one blank form.
		assertEquals("", rc.getCodeHelp());
		assertEquals("", rc.getSelect());
		assertEquals(" ", rc.getRegisterTime());
	}

	// Rules: brand initials come from pinyin; "#" sorts last, then initial, then name.
	@Test
	public void pinyinAndBrandOrder() {
		assertTrue(PinyinHelper.getInstance().toPinyin("大众").startsWith("da"));
		assertEquals("Audi", PinyinHelper.getInstance().toPinyin("Audi"));
		// The input puts "#" second and Audi before Acura, so the expected order shows both the
		// "#"-last rule and the name tie-break within "A".
		List<KeyItem> l = new ArrayList<>(Arrays.asList(item("B", "BMW"), item("#", "2Gate"), item("A", "Audi"), item("A", "Acura")));
		l.sort(new ItemComparator());
		assertEquals("Acura,Audi,BMW,2Gate", String.join(",", l.stream().map(KeyItem::getName).toArray(String[]::new)));
	}

	// Rule: a failed request gives null, and the screen stays as it was with the error toast.
	@Test
	public void httpFailuresLeaveScreen() {
		// A page the server answers with 404 and a loopback port with nothing listening must both
		// give null rather than throw.
		assertNull(HttpUtils.get(AppConstants.SERVER_URL + "missing.aspx"));
		assertNull(HttpUtils.get("http://127.0.0.1:1/"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShareSDK.setAccount("tw-1", "Cy", null, "m");
		server.serve(false);
		try {
			login.findViewById(R.id.login_twitter).performClick();
			waitFor(() -> app.getString(R.string.server_result_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.serve(true);
		}
		// Runs any main-looper work still posted, so a late finish or a saved login would show up
		// in the asserts below.
		ShadowLooper.idleMainLooper();
		assertFalse(login.isFinishing());
		assertNull(store().getLoginUserId());
	}
}
