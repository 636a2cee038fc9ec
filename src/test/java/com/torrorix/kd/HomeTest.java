/*
 * Robolectric tests of MainActivity's home screen and tabs. They cover the brand list fetched from
 * the server, sorted by initial, cached and refreshed by a pull, the side-bar jump, and tapping a
 * brand. They also cover tab switching, searching cached remotes, the pushed-text notice, double
 * back to exit, and offline download with its "New" badges. Position 0 of the brand list is the
 * pull-refresh header, so brand rows start at 1.
 */
package com.torrorix.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.*;
import com.torrorix.kd.application.MApplication;
import com.torrorix.kd.bean.KeyItem;
import com.torrorix.kd.bean.RemoteControl;
import com.torrorix.kd.storage.BrandCache;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtils;
import com.umeng.message.PushAgent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends KdTestBase {

	/**
	 * Ten rows means the header plus nine brands.
	 */
	private static MainActivity loaded(ActivityController<MainActivity> c) {
		ListView list = c.get().findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 10);
		return c.get();
	}

	/**
	 * Starts at 1 to skip the header row and joins the brand names with single spaces.
	 */
	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < list.getCount(); i++) {
			sb.append(((KeyItem) list.getItemAtPosition(i)).getName()).append(' ');
		}
		return sb.toString().trim();
	}

	private static void touch(View v, int action, float y) {
		// A touch at x = 5 and the given y with zero times; the looper is drained so any posted
		// work runs.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sends a down and up pair, the same as one real key press.
	 */
	private static void back(MainActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String started(Intent i) {
		return i.getComponent().getClassName();
	}

	// Brand list from the server, sorted with headings, cached, refreshed by pull, side bar jump, tap opens the brand.
	@Test
	public void startShowsBrandsSortedByInitial() {
		MainActivity main = loaded(Robolectric.buildActivity(MainActivity.class).setup());
		ListView list = main.findViewById(R.id.listview);
		// Chinese names sort by pinyin initial among the Latin ones, for example 本田 under B, 大众
		// under D and 丰田 under F. A name that starts with a digit goes last under "#".
		assertEquals("Audi BMW 本田 大众 Ford 丰田 Hyundai Nissan 2Gate", names(list));
		// The raw server response is cached exactly as received.
		assertEquals(HttpUtils.get(server.baseUrl() + "brandpage.aspx"), store().getAllCarBrandsData());
		// Child indexes are relative to the first visible row. Positions 2 and 3 hold BMW and 本田,
		// and only the first row of the B group shows the heading.
		View bmw = list.getChildAt(2 - list.getFirstVisiblePosition()), benTian = list.getChildAt(3 - list.getFirstVisiblePosition());
		assertTrue(shows(bmw, "B") && shows(bmw, "BMW") && !shows(benTian, "B") && shows(benTian, "本田"));
		assertEquals("#", ((KeyItem) list.getItemAtPosition(9)).getInitial());

		// A cached single brand makes the second Main show BMW at once, before any server reload.
		store().setAllCarBrandsData("5,BMW#|");
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list2 = second.findViewById(R.id.listview);
		assertEquals("BMW", names(list2));
		touch(list2, MotionEvent.ACTION_DOWN, 10);
		// The pull from y 10 to 400 is (400 - 10) / 2 = 195 px. That beats the 48 dp threshold at
		// densities up to 4, so release triggers a refresh that reloads all nine brands.
		touch(list2, MotionEvent.ACTION_MOVE, 400);
		touch(list2, MotionEvent.ACTION_UP, 400);
		waitFor(() -> list2.getCount() == 10);
		assertEquals(names(list), names(list2));

		View bar = second.findViewById(R.id.sidrbar);
		// 3.5 / 27 of the height falls in band 3, "D", so the list jumps to position 4, 大众, the
		// first D brand.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * 3.5f / 27);
		TextView letter = second.findViewById(R.id.dialog);
		assertTrue(shows(letter, "D"));
		assertEquals(4, list2.getFirstVisiblePosition());

		// Position 1 is Audi, and its id and name travel as extras to the remote list.
		list2.performItemClick(null, 1, 0);
		Intent brand = nextStarted(second);
		assertEquals(ListRemoteControlsActivity.class.getName(), started(brand));
		assertEquals(4, brand.getIntExtra("brandid", 0));
		assertEquals("Audi", brand.getStringExtra("brandname"));
	}

	// Each tab switches the title and shows its own page only.
	@Test
	public void tabsSwitchTitleAndPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View content = main.findViewById(R.id.main_content);
		// The order ends with home, so (i + 4) % 5 always names the previous tab, and the first
		// check compares against the home page Main started on.
		int[] tabs = { R.id.config_rb, R.id.community_rb, R.id.discovery_rb, R.id.wo_rb, R.id.home_rb };
		String[] titles = { "Update", "Community", "Discovery", "Me", "Home" };
		String[] texts = { "Offline download", "No posts yet", "Support center", "Log in", "Search" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(titles[i], ((TextView) main.findViewById(R.id.min_title_tv)).getText().toString());
			assertTrue(shows(content, texts[i]) && !shows(content, texts[(i + 4) % 5]));
		}
	}

	// Search over the cached remotes of a brand opened before; a result opens the detail.
	@Test
	public void searchListsCachedRemoteAndOpensDetail() {
		MainActivity main = loaded(Robolectric.buildActivity(MainActivity.class).setup());
		((ListView) main.findViewById(R.id.listview)).performItemClick(null, 6, 0);
		Robolectric.buildActivity(ListRemoteControlsActivity.class, nextStarted(main)).setup();
		waitFor(() -> new BrandCache(app, "2").getData().contains("#|"));
		main.findViewById(R.id.search_rc_tv).performClick();
		Intent search = nextStarted(main);
		assertEquals(SearchListRControlsActivity.class.getName(), started(search));
		SearchListRControlsActivity s = Robolectric.buildActivity(SearchListRControlsActivity.class, search).setup().get();
		((EditText) s.findViewById(R.id.search_et)).setText("ty20");
		ListView list = s.findViewById(R.id.listview);
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 0);
		Intent detail = nextStarted(s);
		assertEquals(RemoteControlDetailActivity.class.getName(), started(detail));
		assertEquals("TY202", ((RemoteControl) detail.getSerializableExtra("rcontrolbeantag")).getPartNo());
	}

	// A pushed text shows as a notice when Home resumes; its button clears the stored text.
	@Test
	public void pushedTextShowsNoticeUntilConfirmed() {
		// The push arrives before Main exists; the stored text is shown as an alert once Main
		// comes up.
		PushAgent.getInstance(app).deliver("Sale today");
		ShadowLooper.idleMainLooper();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> null != ShadowDialog.getLatestDialog());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing() && shows(d.getWindow().getDecorView(), "Sale today"));
		d.findViewById(R.id.view_alert_positive).performClick();
		assertFalse(d.isShowing());
		// Confirming the alert clears the stored text to "".
		assertEquals("", store().getPushMsg());
	}

	// The first back only warns, a second one right after exits.
	@Test
	public void doubleBackExits() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		back(main);
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A second press right after the first finishes Main.
		back(main);
		assertTrue(main.isFinishing());
	}

	// "New" badges while no data is saved; offline download fills caches and bins, saves the version, clears the badges; history shows it.
	@Test
	public void offlineDownloadSavesVersionAndClearsBadges() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		// The parent of the button is the FrameLayout added by ParentButtonBadge, which also holds
		// the badge text.
		View badge = (View) main.findViewById(R.id.parentBtn).getParent();
		waitFor(() -> shows(badge, "New"));
		main.findViewById(R.id.config_rb).performClick();
		ShadowLooper.idleMainLooper();
		View row = main.findViewById(R.id.offlinedown_ll);
		assertTrue(shows((View) row.getParent(), "New"));
		row.performClick();
		Intent down = nextStarted(main);
		assertEquals(DownloadAllRCDataActivity.class.getName(), started(down));
		Robolectric.buildActivity(DownloadAllRCDataActivity.class, down).setup().get().findViewById(R.id.download_btn).performClick();
		waitFor(() -> "All remote data downloaded".equals(ShadowToast.getTextOfLatestToast()));
		int bins = 0;
		// Checks the caches of brands 1 to 9. Each must end in "#|" and have a 4096-byte bin for
		// every entry, 16 in total.
		for (int b = 1; b <= 9; b++) {
			String data = new BrandCache(app, "" + b).getData();
			assertTrue(data.endsWith("#|"));
			// Strips the trailing "#|", splits entries on "#", and takes the id as the text before
			// the first comma.
			for (String r : data.substring(0, data.length() - 2).split("#")) {
				assertEquals(4096, new File(AppConstants.ENCODE_DATA_DIR, r.split(",")[0] + ".bin").length());
				bins++;
			}
		}
		assertEquals(16, bins);
		// The data version is stored first, before "#|".
		assertTrue(store().getAllBinAndVerData().startsWith("20261201#|"));
		assertFalse(((MApplication) app).isUpdateAvailable());
		// Resuming Main refreshes both badges, which must now be gone.
		c.pause().resume();
		assertFalse(shows(badge, "New") || shows((View) row.getParent(), "New"));
		main.findViewById(R.id.lasthistory_ll).performClick();
		// The update history screen shows the saved version and a summary of the counts.
		HistoryDataUpdateActivity h = Robolectric.buildActivity(HistoryDataUpdateActivity.class, nextStarted(main)).setup().get();
		assertEquals("20261201", ((TextView) h.findViewById(R.id.version_tv)).getText().toString());
		assertEquals("9 brands, 16 remotes and their code data", ((TextView) h.findViewById(R.id.note_tv)).getText().toString());
	}
}
