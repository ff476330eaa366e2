/*
 * One end-to-end test of a first start on mounted storage with room. It checks the application
 * class and the splash's first text. It then checks the startup.cfg the copy installs, the game
 * intent the splash starts, and the engine's nativeInit call made by the game screen that intent
 * builds.
 */
package com.CybeNix.RichmanOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CybeNix.common.EngineLog;
import com.CybeNix.common.commonGL2JNIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** The app starts, installs its data and boots the game screen on it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherInstallsDataAndStartsTheGameOnIt() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof RichmanApplication);
		EngineLog.drain();	// megjb is loaded: its natives answer
		Device.storage(true, Device.ROOMY, 0);

		LoadActivity splash = Device.launch().get();
		// The content view's first child is the layout; its first child must show the
		// gl2jni_activity string.
		ViewGroup main = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(splash.getString(R.string.gl2jni_activity), ((TextView) main.getChildAt(0)).getText());
		Device.awaitSupportThread();

		String copied = new String(Files.readAllBytes(Device.dataFolder().toPath().resolve("startup.cfg")));
		// The copied file must contain "version=1"; the message shows the whole text when it does
		// not.
		assertTrue(copied, copied.contains("version=1"));
		Intent game = shadowOf(splash).getNextStartedActivity();
		assertEquals(commonGL2JNIActivity.class.getName(), game.getComponent().getClassName());

		Device.game = Robolectric.buildActivity(commonGL2JNIActivity.class, game).setup();
		String engine = EngineLog.drain();
		// nativeInit gets the lib path and the data folder, each ending in a slash.
		assertTrue(engine, engine.contains("nativeInit(/data/data/com.CybeNix.RichmanOffline/lib/, "
				+ Device.dataFolder() + "/)"));
		// Leaving destroys the screen and waits for AudioThread to end, so no audio thread
		// outlives the test.
		Device.leaveGame();
	}
}
