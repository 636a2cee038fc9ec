/*
 * Robolectric tests of account flows and the rows under MainActivity's "Me" tab: Facebook login,
 * logout, refused exit, language switching, and rows that open other screens. The helpers open
 * Main on that tab, click a row and launch the activity named by the captured intent, or press a
 * button on the newest dialog. The app, store(), waitFor, shows, nextStarted and server come from
 * KdTestBase.
 */
package com.torrorix.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.en.kd.R;
import com.torrorix.kd.activity.AboutActivity;
import com.torrorix.kd.activity.GeneralSettingsActivity;
import com.torrorix.kd.activity.GenerateHistoryActivity;
import com.torrorix.kd.activity.LanguageChangeActivity;
import com.torrorix.kd.activity.LoginActivity;
import com.torrorix.kd.activity.MainActivity;
import com.torrorix.kd.activity.PushMsgShowActivity;
import com.torrorix.kd.activity.ShareAppActivity;

import cn.sharesdk.framework.ShareSDK;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends KdTestBase {

	/**
	 * Sets up Main and clicks the "Me" tab, then drains the main looper so posted work from the
	 * tab switch has run before callers inspect views.
	 */
	private ActivityController<MainActivity> more() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.wo_rb).performClick();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/**
	 * Clicks the row, asserts the captured intent targets cls, and builds cls from that same
	 * intent so its extras reach the new activity.
	 */
	private <T extends Activity> T open(Activity from, int row, Class<T> cls) {
		from.findViewById(row).performClick();
		Intent i = nextStarted(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * Clicks a view on the newest dialog, then drains the looper so the click's posted work has
	 * finished.
	 */
	private void dialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	// Sign in through Facebook, register on the server, save the user, show the name on More.
	@Test
	public void loginRegistersAndShowsName() {
		ActivityController<MainActivity> c = more();
		LoginActivity login = open(c.get(), R.id.login_tv, LoginActivity.class);
		// With no account prepared, the first sign-in fails with the auth error toast and saves no
		// login name.
		login.findViewById(R.id.login_facebook).performClick();
		waitFor(() -> app.getString(R.string.auth_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(store().getLoginName());
		String id = "fb " + System.nanoTime() + "&x";	// a space and "&" reach the server as part of the id
		ShareSDK.setAccount(id, "Ann", null, "f");
		// With an account now set, the same click succeeds and the login screen finishes itself.
		login.findViewById(R.id.login_facebook).performClick();
		waitFor(login::isFinishing);
		assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Ann", store().getLoginName());
		assertEquals(id, store().getLoginUserId());
		assertTrue(store().getLoginUserIdServerTag() >= 23);
		// Reads the login type straight from the preferences file rather than through store().
		assertEquals(3, app.getSharedPreferences("torrorix_kdcn_saveUser", 0).getInt("LoginUserType", -1));
		// Pausing and resuming Main lets its resume path pick up the saved login before the name
		// view is checked.
		c.pause().resume();
		TextView name = c.get().findViewById(R.id.user_name_tv);
		assertTrue(shows(name, "Ann"));
		assertEquals(View.GONE, c.get().findViewById(R.id.login_tv).getVisibility());
	}

	// Log out through the avatar; Exit with nobody logged in is refused.
	@Test
	public void logoutThenExitWithoutLogin() {
		// Seeds a logged-in user in the store before Main starts, so the "Me" tab shows Bob.
		store().setLoginName("Bob");
		store().setLoginPwd("");
		store().setLoginUserId("bob");
		store().setLoginUserIdServerTag(22);
		MainActivity main = more().get();
		assertTrue(shows(main.findViewById(R.id.user_name_tv), "Bob"));
		// Tapping the avatar opens a confirm alert, and its positive button logs out: the password
		// and user id are cleared and the login entry shows again.
		main.findViewById(R.id.user_img_iv).performClick();
		dialogButton(R.id.view_alert_positive);
		assertNull(store().getLoginPwd());
		assertNull(store().getLoginUserId());
		assertTrue(main.findViewById(R.id.login_tv).isShown());
		assertFalse(main.findViewById(R.id.user_name_tv).isShown());
		// Exit with nobody logged in is refused with a toast after the confirm.
		main.findViewById(R.id.exit_ll).performClick();
		dialogButton(R.id.view_alert_positive);
		assertEquals(app.getString(R.string.un_login_exit_error), ShadowToast.getTextOfLatestToast());
	}

	// Settings → Language → 简体中文 saves the locale and restarts Main in Chinese; English switches back.
	@Test
	public void languageChangeRestartsMainInChinese() {
		Activity settings = open(more().get(), R.id.setting_ll, GeneralSettingsActivity.class);
		LanguageChangeActivity lang = open(settings, R.id.language_rl, LanguageChangeActivity.class);
		ListView list = lang.findViewById(R.id.listView_language);
		// The item at position 1 only shows a toast and starts nothing.
		list.performItemClick(null, 1, 1);
		assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(lang));
		// The item at position 0 saves the Simplified Chinese locale and restarts Main with
		// CLEAR_TOP.
		list.performItemClick(null, 0, 0);
		assertEquals(Locale.SIMPLIFIED_CHINESE, store().getLocale(app));
		Intent i = nextStarted(lang);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The Main built from that intent uses the saved locale, so its tab labels come out in
		// Chinese.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		assertEquals(Locale.SIMPLIFIED_CHINESE, main.getResources().getConfiguration().locale);
		assertEquals("首页", ((TextView) main.findViewById(R.id.home_rb)).getText().toString());
		assertEquals("我", ((TextView) main.findViewById(R.id.wo_rb)).getText().toString());
		main.findViewById(R.id.wo_rb).performClick();
		ShadowLooper.idleMainLooper();
		// Settings opened from the Chinese Main also shows its title in Chinese, so the locale
		// carries to later screens.
		settings = open(main, R.id.setting_ll, GeneralSettingsActivity.class);
		assertEquals("设置", ((TextView) settings.findViewById(R.id.title_tv)).getText().toString());
		lang = open(settings, R.id.language_rl, LanguageChangeActivity.class);
		((ListView) lang.findViewById(R.id.listView_language)).performItemClick(null, 2, 2);
		main = Robolectric.buildActivity(MainActivity.class, nextStarted(lang)).setup().get();
		assertEquals("Home", ((TextView) main.findViewById(R.id.home_rb)).getText().toString());
		assertEquals("Me", ((TextView) main.findViewById(R.id.wo_rb)).getText().toString());
	}

	// More's rows open history, messages, share, about and the market.
	@Test
	public void moreRowsOpenTheirScreens() {
		// Seeds two history entries and a push text before Main opens, so the history list has two
		// items with "201" second.
		store().setMatRemote("101,201");
		store().setPushMsg("Sale today");
		MainActivity main = more().get();
		ListView history = open(main, R.id.burnrecord_ll, GenerateHistoryActivity.class).findViewById(R.id.listview);
		assertEquals(2, history.getCount());
		assertEquals("201", history.getItemAtPosition(1));
		TextView push = open(main, R.id.pushmsgshow_ll, PushMsgShowActivity.class).findViewById(R.id.pushmsg_tv);
		assertEquals("Sale today", push.getText().toString());
		ShareAppActivity share = open(main, R.id.shareapp_ll, ShareAppActivity.class);
		// Sharing starts a chooser that wraps a send intent whose text begins with the share
		// message.
		share.findViewById(R.id.share_btn).performClick();
		Intent chooser = nextStarted(share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.share_msg)));
		AboutActivity about = open(main, R.id.about_ll, AboutActivity.class);
		assertTrue(shows(about.findViewById(R.id.version_tv), "v1.0.0"));
		main.findViewById(R.id.markstore_ll).performClick();
		Intent market = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market row starts a view intent with a "market" URI.
		assertEquals("market", market.getData().getScheme());
		// After this, Robolectric refuses started intents that no activity resolves, so the second
		// market click hits that failure and the app shows the cannot-find-market toast instead.
		shadowOf(app).checkActivities(true);
		main.findViewById(R.id.markstore_ll).performClick();
		assertEquals(app.getString(R.string.cannot_findMarkstore), ShadowToast.getTextOfLatestToast());
	}
}
