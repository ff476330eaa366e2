/*
 * Robolectric tests of the splash, LoadActivity, driven through Device. Each test sets storage
 * state and free blocks, launches the splash as the launcher would, waits for the SupportThread
 * runs to end and lets the main looper poll. It then reads which activity the splash started.
 * started() takes one entry off the application's queue of started activities, so a second call
 * that returns null shows the game was started only once. The low storage cases end instead on the
 * warning dialog, whose OK must finish the splash.
 */
package com.CybeNix.RichmanOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.CybeNix.common.commonGL2JNIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** The splash: install branches, low storage, single launch, asset listing. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	/**
	 * Each call consumes one queued intent, so a null answer means no further activity was started
	 * since the last call.
	 */
	private static String started() {
		android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void installedDataIsKeptAndBoots() throws Exception {
		// No free blocks anywhere, so the boot can only succeed by using the startup.cfg already
		// in the data folder; its text "old" must come out unchanged.
		Device.storage(true, 0, 0);
		File cfg = new File(Device.dataFolder(), "startup.cfg");
		assertTrue(cfg.getParentFile().mkdirs());
		Files.write(cfg.toPath(), "old".getBytes());

		Device.launch();
		Device.awaitSupportThread();

		assertEquals("old", new String(Files.readAllBytes(cfg.toPath())));
		assertEquals(commonGL2JNIActivity.class.getName(), started());
	}

	@Test
	public void withoutRoomOutsideTheInternalPathIsTriedAndItBoots() throws Exception {
		for (boolean mounted : new boolean[] {true, false}) {
			// In both rounds 6000 external blocks are below ROOMY (6144) while the data partition
			// has ROOMY. The Nimbleworks log line shows the internal path was looked up, the
			// external data folder is never made, and the game still starts.
			Device.storage(mounted, 6000, Device.ROOMY);
			Device.launch();
			Device.awaitSupportThread();

			assertTrue(Device.logged("Nimbleworks", "Object Path not found or not Dir:/data/data/com.CybeNix.RichmanOffline/"));
			assertFalse(Device.dataFolder().exists());
			assertEquals(commonGL2JNIActivity.class.getName(), started());
		}
	}

	@Test
	public void lowStorageWarnsAndOkFinishes() throws Exception {
		// 6000 blocks of 4096 bytes are 23 MB: not enough, outside or inside.
		int[][] cases = {{1, R.string.gl2jni_U_WarringLog2}, {0, R.string.gl2jni_U_WarringLog1}};
		for (int[] mountedAndText : cases) {
			Device.storage(mountedAndText[0] == 1, 6000, 6000);
			LoadActivity splash = Device.launch().get();
			Device.awaitSupportThread();

			// The same 6000 blocks on both sides give error_code 2 when mounted and 1 when
			// removed. Each code pairs with its own dialog text, and no activity is started.
			assertEquals(mountedAndText[0] == 1 ? 2 : 1, LoadActivity.error_code);
			Device.okFinishes(splash, mountedAndText[1]);
			assertNull(started());
		}
	}

	@Test
	public void keysAreSwallowed() throws Exception {
		LoadActivity splash = Device.launch().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is answered true on both down and up, and the splash does not finish.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(splash.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertFalse(splash.isFinishing());
	}

	@Test
	public void aPausedSplashWaitsForResume() throws Exception {
		Device.storage(true, Device.ROOMY, 0);
		// Paused before SupportThread starts, so its end cannot be polled while resumed.
		ActivityController<LoadActivity> controller = Robolectric.buildActivity(LoadActivity.class, Device.launchIntent());
		// The controller is created, paused and started but never resumed. After the thread ends
		// and a full second idles, nothing has started; only resume() lets the poll start the game
		// 200 ms later.
		controller.create().pause().start();
		Device.awaitSupportThread();
		Device.idle(1000);
		assertNull(started());

		controller.resume();
		Device.idle(200);
		assertEquals(commonGL2JNIActivity.class.getName(), started());
	}

	@Test
	public void aSecondSplashFinishesTheFirstAndTheGameStartsOnce() throws Exception {
		Device.storage(true, Device.ROOMY, 0);
		// The first copy waits on a pipe while a second splash is made, as on rotation.
		File pipe = new File(Device.dataFolder(), "no_extension");
		pipe.getParentFile().mkdirs();
		// This needs mkfifo on the host. The copy that opens this pipe for writing blocks until a
		// reader opens it.
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		LoadActivity first = Device.launch().get();
		Device.launch();
		// After the second launch only one SupportThread is alive, and the first splash is already
		// finishing.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(SupportThread.class::isInstance).count());
		assertTrue(first.isFinishing());
		// awaitSupportThread runs inside the try, so the reader stays open until the blocked copy
		// can finish.
		try (FileInputStream reader = new FileInputStream(pipe)) {
			Device.awaitSupportThread();
		}
		Device.idle(1000);

		assertEquals(commonGL2JNIActivity.class.getName(), started());
		// The first started() returned the game; this second call must find the queue empty.
		assertNull("the game starts once", started());
	}

	@Test
	public void listAssetsFileLogsTheFolderAndIgnoresAMissingMotionpark() throws Exception {
		LoadActivity splash = Device.launch().get();
		// Listing the "RichmanOffline" asset folder logs its entry "data" under Nimbleworks and
		// logs no motionpark error.
		splash.ListAssetsFile("RichmanOffline");
		assertTrue(Device.logged("Nimbleworks", "File Or Dir:[data]"));
		assertFalse(Device.logged("Nimbleworks", "Open motionpark error"));
	}
}
