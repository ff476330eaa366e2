/*
 * Tests of commonGL2JNIActivity, mostly booted as the splash boots it through Device.bootGame.
 * They check the engine calls read back from EngineLog, the GL view and its renderer, audio
 * tracks, key handling, the static callbacks StartAPP and ExitHall, and the warning dialogs. Other
 * tests cover teardown on destroy and the storage log. @After calls Device.leaveGame for every
 * test, so a screen left open is paused, stopped and destroyed and its AudioThread joined before
 * the next test.
 */
package com.CybeNix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.CybeNix.RichmanOffline.Device;
import com.CybeNix.RichmanOffline.LoadActivity;
import com.CybeNix.RichmanOffline.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game screen as the splash launches it: start, rendering, audio, keys, engine callbacks, leaving, storage log. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	private ActivityController<commonGL2JNIActivity> screen;

	@After
	public void leave() throws InterruptedException {
		Device.leaveGame();
	}

	@Test
	public void startsTheEngineOnTheDataWithTheGlViewAndHomeSdk() throws Exception {
		// Draining first leaves only the calls made during this boot in the next read.
		EngineLog.drain();
		screen = Device.bootGame();
		assertTrue(EngineLog.drain().contains("nativeLoadLibrary(/data/data/com.CybeNix.RichmanOffline/lib/, "
				+ Device.dataFolder() + "/)\n"));

		ViewGroup content = screen.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof commonGL2JNIView);
		// HomeSDK logs the game's setup on start and finds no controllers.
		assertTrue(Device.logged("HomeSDK", "getInstance: game 大富翁 (controller -1), 1-4 players, maker art 0x7f020001"));
		assertTrue(Device.logged("HomeSDK", "discoverCtrls: none found"));
		assertTrue(Device.splash.isFinishing());
		// After the boot the splash is finishing and LoadActivity.pointer is null.
		assertNull(LoadActivity.pointer);
	}

	@Test
	public void withoutDataTheNoDataDialogFinishes() {
		// Built without the splash's intent, so the screen has no data to start on and shows the
		// gl2jni_U_WarringLog3 warning.
		Device.game = Robolectric.buildActivity(commonGL2JNIActivity.class).setup();
		Device.okFinishes(Device.game.get(), R.string.gl2jni_U_WarringLog3);
	}

	@Test
	public void theRendererHandsSizeAndFramesToTheEngine() throws Exception {
		screen = Device.bootGame();
		GLSurfaceView view = (GLSurfaceView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
		// The renderer is read from GLSurfaceView's private mRenderer and called directly with a
		// null GL object.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		EngineLog.drain();
		renderer.onSurfaceChanged(null, 1280, 720);
		renderer.onDrawFrame(null);
		// Only the resize line is expected; the frame call adds nothing to the drained text.
		assertEquals("nativeResize(1280, 720)\n", EngineLog.drain());
	}

	@Test
	public void audioStreamsWhilePlayingAndStopsOnPauseStartAppAndExitHall() throws Exception {
		CopyOnWriteArrayList<AudioTrack> tracks = new CopyOnWriteArrayList<>();
		// addIfAbsent records each AudioTrack once, on its first write, so the list size counts
		// tracks that have played.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> tracks.addIfAbsent(track);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			screen = Device.bootGame();
			Runnable[] stoppers = {
				() -> screen.pause(),
				() -> commonGL2JNIActivity.StartAPP("/sdcard/other.apk"),
				commonGL2JNIActivity::ExitHall,
			};
			for (int i = 0; i < stoppers.length; i++) {
				if (i > 0) {
					// Each later round pauses and resumes to get a fresh track. played = i + 1
					// then waits for it; for example, i = 2 waits for a third track.
					screen.pause().resume();
				}
				int played = i + 1;
				Device.await(() -> tracks.size() == played);
				stoppers[i].run();
				Device.awaitEnd(AudioThread.class);
				// Each way of stopping must end the AudioThread and leave that round's track
				// uninitialized.
				assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(i).getState());
			}
		} finally {
			// Removing the listener in finally keeps it from seeing tracks of later tests.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void keysReachTheEngineAndBackIsConsumed() throws Exception {
		screen = Device.bootGame();
		EngineLog.drain();
		commonGL2JNIActivity game = screen.get();
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(game.isFinishing());
		// Back is consumed (true) on down and up, A is not (false), and all three reach the
		// engine. The log shows keycodes 4 and 29, with 1 on down and 0 on up.
		assertEquals("nativeKeyEvent(4, 1)\nnativeKeyEvent(4, 0)\nnativeKeyEvent(29, 1)\n", EngineLog.drain());
	}

	@Test
	public void engineCallbacksSetStateAndShowServerWarnings() throws Exception {
		screen = Device.bootGame();
		// StartAPP sets state 1 and stores the path in thirdApp; ExitHall then sets state 2.
		commonGL2JNIActivity.StartAPP("/sdcard/other.apk");
		assertEquals(1, commonGL2JNIActivity.state);
		assertEquals("/sdcard/other.apk", commonGL2JNIActivity.thirdApp);
		commonGL2JNIActivity.ExitHall();
		assertEquals(2, commonGL2JNIActivity.state);

		int[][] dialogs = {
			{commonGL2JNIActivity.DIALOG_ID_NO_SERVER_PATH, R.string.gl2jni_Server_WarringLog1},
			{commonGL2JNIActivity.DIALOG_ID_UPDATE_SERVER_REBOOT, R.string.gl2jni_Server_WarringLog2},
		};
		for (int[] idAndText : dialogs) {
			// Each server dialog id is shown and must carry its own text, and its OK finishes the
			// screen.
			screen.get().showDialog(idAndText[0]);
			Device.okFinishes(screen.get(), idAndText[1]);
		}
	}

	@Test
	public void leavingStopsTheEngineUsbHomeSdkAndThePhoneServer() throws Exception {
		screen = Device.bootGame();
		EngineLog.drain();
		screen.pause().stop();
		// Stopping alone already sets state to 1.
		assertEquals(1, commonGL2JNIActivity.state);
		screen.destroy();

		// destroy calls nativeDone and then nativeUNLoadLibrary, in that order.
		assertEquals("nativeDone()\nnativeUNLoadLibrary()\n", EngineLog.drain());
		// awaitEnd also matches threads whose class is nested in commonGL2JNIActivity.
		Device.awaitEnd(commonGL2JNIActivity.class);
		assertTrue(Device.logged("HomeSDK", "exitGame"));
		// A refused connection on port 4215 shows the phone server has closed.
		try (Socket phone = new Socket("127.0.0.1", 4215)) {
			fail("the phone server still accepts");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void evnTestLogsTheStorageEnvironment() {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Evn_Test returns false even with storage mounted, yet logs the mounted read/write
		// message.
		assertFalse(commonGL2JNIActivity.Evn_Test());
		assertTrue(Device.logged("3DiJoy", "Media present and mounted and can be read/write"));
	}
}
