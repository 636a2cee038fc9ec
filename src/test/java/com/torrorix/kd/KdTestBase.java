/*
 * Common Robolectric setup for every test class. A KdServer is started once per class. Before each
 * test, an external storage directory under target/card is emptied, recreated and marked mounted,
 * and media players report fixed media info. After each test, the BleManager singleton is released
 * and its static reference cleared, the retry count is zeroed and the ShareSDK account is cleared,
 * so no test inherits a connection. The helpers open the app's settings file, run the looper until
 * a condition holds, take queued launches, and search view trees for shown text.
 */
package com.torrorix.kd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrorix.kd.ble.BleManager;
import com.torrorix.kd.storage.SettingsStore;
import com.torrorix.kd.stub.KdServer;

import cn.sharesdk.framework.ShareSDK;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for every test: the server stand-in, storage, media, and clean statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class KdTestBase {
	/**
	 * Static, so every test in a class shares the one server started in startServer.
	 */
	protected static KdServer server;
	protected static final String MAC = "00:11:22:33:44:55";
	/**
	 * Made absolute so the external-storage path does not depend on the working directory.
	 */
	protected static final Path CARD = Paths.get("target", "card").toAbsolutePath();
	protected Application app;

	@BeforeClass
	public static void startServer() {
		server = KdServer.start();
	}

	@Before
	public void host() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// One card for the run, emptied before each test: the app keeps its paths in statics
		try (Stream<Path> old = Files.walk(CARD)) {
			// Reverse order deletes children before their parents, because File.delete cannot
			// remove a directory that still has contents.
			old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (NoSuchFileException e) {
		}
		Files.createDirectories(CARD);
		ShadowEnvironment.setExternalStorageDirectory(CARD);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives every data source a 50 ms length and no preparation delay, so playback in the app
		// does not stall.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(50, 0));
	}

	@After
	public void clean() {
		// The instance is released before the static field is cleared, so the next getInstance
		// builds a new manager with no old connection.
		BleManager.getInstance(app).release();
		ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
		BleManager.connectRetries = 0;
		ShareSDK.setAccount(null, null, null, null);
	}

	protected SettingsStore store() {
		// Uses the same file name as the app, so tests read and write the same values the app
		// does.
		return new SettingsStore(app, "torrorix_kdcn_saveUser");
	}

	protected String s(int resId) {
		return app.getString(resId);
	}

	/** Runs the main looper until cond holds (background tasks and the server answer meanwhile). */
	protected static void waitFor(BooleanSupplier cond) {
		// Each pass idles the main looper, checks the condition and then sleeps 20 ms so
		// background threads can post work, failing after about ten seconds of wall-clock time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity that a started, as the system would create it. */
	protected static Intent nextStarted(Activity a) {
		// Removes the intent from the shadow's queue, and returns null when nothing was started.
		return shadowOf(a).getNextStartedActivity();
	}

	/** True when a shown TextView under v reads text. */
	protected static boolean shows(View v, String text) {
		// isShown also requires every ancestor to be visible, so text inside a hidden layout does
		// not match.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
