package com.CybeNix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** J5 to J8, J12, J13 and the game half of J14, in the game screen as the splash launches it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	private ActivityController<commonGL2JNIActivity> screen;

	@After
	public void leave() throws InterruptedException {
		if (screen != null && !screen.get().isDestroyed()) {
			screen.pause().stop().destroy();
		}
		Device.awaitEnd(AudioThread.class);
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static void assertStarted(String engine, String call) {
		assertTrue(engine, engine.contains(call + "\n"));
	}

	@Test
	public void startsTheEngineOnTheDataWithTheGlViewAndHomeSdk() throws Exception {
		EngineLog.drain();
		screen = Device.bootGame();
		String data = Device.dataFolder() + "/";
		String engine = EngineLog.drain();
		assertStarted(engine, "nativeInit(/data/data/com.CybeNix.RichmanOffline/lib/, " + data + ")");
		assertStarted(engine, "nativeLoadLibrary(/data/data/com.CybeNix.RichmanOffline/lib/, " + data + ")");

		ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof commonGL2JNIView);
		assertEquals(List.of("getInstance: game 大富翁 (controller -1), 1-4 players, maker art 0x7f020001",
				"discoverCtrls: none found"), logs("HomeSDK"));
		assertTrue(Device.splash.isFinishing());
		assertNull(LoadActivity.pointer);
	}

	@Test
	public void withoutDataTheNoDataDialogFinishes() {
		screen = Robolectric.buildActivity(commonGL2JNIActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.get().getString(R.string.gl2jni_U_WarringLog3), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle(100);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void theRendererHandsSizeAndFramesToTheEngine() throws Exception {
		screen = Device.bootGame();
		GLSurfaceView view = (GLSurfaceView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		EngineLog.drain();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		renderer.onDrawFrame(null);
		assertEquals("nativeResize(1280, 720)\n", EngineLog.drain());
	}

	@Test
	public void audioStreamsWhilePlayingAndStopsOnPauseStartAppAndExitHall() throws Exception {
		List<AudioTrack> tracks = new ArrayList<>();
		AtomicInteger bytes = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (tracks) {
				if (!tracks.contains(track)) {
					tracks.add(track);
				}
			}
			bytes.addAndGet(data.length);
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			screen = Device.bootGame();
			Runnable[] stoppers = {
				() -> screen.pause(),
				() -> commonGL2JNIActivity.StartAPP("/sdcard/other.apk"),
				commonGL2JNIActivity::ExitHall,
			};
			for (Runnable stop : stoppers) {
				if (stop != stoppers[0]) {
					screen.pause().resume();
				}
				awaitAudio(bytes);
				stop.run();
				Device.awaitEnd(AudioThread.class);
				assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(tracks.size() - 1).getState());
			}
			assertEquals(3, tracks.size());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	private static void awaitAudio(AtomicInteger bytes) throws InterruptedException {
		int before = bytes.get();
		long end = System.currentTimeMillis() + 10000;
		while (bytes.get() == before) {
			assertTrue("no audio written", System.currentTimeMillis() < end);
			Thread.sleep(10);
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
		assertEquals("nativeKeyEvent(4, 1)\nnativeKeyEvent(4, 0)\nnativeKeyEvent(29, 1)\n", EngineLog.drain());
	}

	@Test
	public void engineCallbacksSetStateAndShowServerWarnings() throws Exception {
		screen = Device.bootGame();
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
			screen.get().showDialog(idAndText[0]);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(screen.get().getString(idAndText[1]), shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Device.idle(100);
			assertTrue(screen.get().isFinishing());
		}
	}

	@Test
	public void leavingStopsTheEngineUsbHomeSdkAndThePhoneServer() throws Exception {
		screen = Device.bootGame();
		EngineLog.drain();
		screen.pause().stop();
		assertEquals(1, commonGL2JNIActivity.state);
		screen.destroy();

		assertEquals("nativeDone()\nnativeUNLoadLibrary()\n", EngineLog.drain());
		Device.awaitEnd(commonGL2JNIActivity.class);
		assertTrue(logs("HomeSDK").contains("exitGame"));
		try (Socket phone = new Socket("127.0.0.1", 4215)) {
			fail("the phone server still accepts");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void evnTestLogsTheStorageEnvironment() {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		assertFalse(commonGL2JNIActivity.Evn_Test());
		assertTrue(logs("3DiJoy").contains("Media present and mounted and can be read/write"));
	}
}
