package com.CybeNix.RichmanOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.CybeNix.common.AudioThread;
import com.CybeNix.common.commonGL2JNIActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The device the app runs on in tests: its storage, and the app started as the launcher starts it. */
public final class Device {
	/** Free blocks of 4096 bytes: 6144 are 24 MB, just over what the data copy needs. */
	public static final int ROOMY = 6144;

	/** Mounts external storage (or leaves it removed) and gives it and the data partition free space. */
	public static void storage(boolean mounted, int externalBlocks, int dataBlocks) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(externalFilesDir(), externalBlocks * 2, externalBlocks, externalBlocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), dataBlocks * 2, dataBlocks, dataBlocks);
	}

	public static File externalFilesDir() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/** Where the splash installs the game data on mounted storage. */
	public static File dataFolder() {
		return new File(externalFilesDir(), "com.CybeNix.RichmanOffline/data");
	}

	/** Starts the launcher activity that the manifest names, as the launcher does. */
	public static ActivityController<LoadActivity> launch() {
		return Robolectric.buildActivity(LoadActivity.class, launchIntent()).setup();
	}

	public static Intent launchIntent() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.CybeNix.RichmanOffline");
		assertEquals(LoadActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the SupportThread runs to end, then lets the splash poll. */
	public static void awaitSupportThread() throws InterruptedException {
		awaitEnd(SupportThread.class);
		idle(200);
	}

	/** The splash and the game screen that bootGame launched. */
	public static LoadActivity splash;
	public static ActivityController<commonGL2JNIActivity> game;

	/** Boots the game screen as the splash launches it, on mounted storage with room for the data. */
	public static ActivityController<commonGL2JNIActivity> bootGame() throws InterruptedException {
		storage(true, ROOMY, 0);
		splash = launch().get();
		awaitSupportThread();
		Intent game = shadowOf(splash.getApplication()).getNextStartedActivity();
		return Device.game = Robolectric.buildActivity(commonGL2JNIActivity.class, game).setup();
	}

	/** Leaves the game screen that bootGame launched, if it is still there. */
	public static void leaveGame() throws InterruptedException {
		if (game != null && !game.get().isDestroyed()) {
			game.pause().stop().destroy();
		}
		game = null;
		awaitEnd(AudioThread.class);
	}

	public static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	/** Waits for every running thread of the given kind to end. */
	public static void awaitEnd(Class<?> kind) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (kind.isInstance(thread) || thread.getClass().getEnclosingClass() == kind) {
				thread.join(10000);
				assertFalse(thread + " did not end", thread.isAlive());
			}
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	/** The latest warning dialog has the given message, and its OK finishes the activity. */
	public static void okFinishes(Activity activity, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.gl2jni_Warring), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(activity.isFinishing());
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
