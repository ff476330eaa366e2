/*
 * Purchase tests on a booted game screen. afterTheTrial sets the private trial counter, waits one
 * tick and returns the latest dialog, or null when none was shown. The stub HomeSDK answers
 * payment with the value set by setPayAnswer, which @After resets to FAILED before leaving the
 * game. Failed, cancelled or refused purchases must finish the screen. A success is stored under
 * "hasPay", and a later boot then shows no dialog.
 */
package com.CybeNix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;

import com.CybeNix.RichmanOffline.Device;
import com.CybeNix.RichmanOffline.R;
import com.cmgame.homesdk.HomeSDK;
import com.cmgame.homesdk.PayResultInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** After the trial the buy dialog; HomeSDK pays; only a stored purchase lets play go on. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@After
	public void leave() throws InterruptedException {
		HomeSDK.setPayAnswer(PayResultInfo.FAILED);
		Device.leaveGame();
	}

	/** Boots the game, brings the trial's one-second counter to its last tick and waits that second. */
	private Dialog afterTheTrial() throws Exception {
		ReflectionHelpers.setField(Device.bootGame().get(), "time", 389);
		// Sleeping 1.5 s covers the one-second tick, and the idle lets the posted dialog show.
		Thread.sleep(1500);
		Device.idle(100);
		return ShadowDialog.getLatestDialog();
	}

	private void click(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		// Idling runs the work the click posts, such as the payment answer and toast.
		Device.idle(100);
	}

	@Test
	public void unpaidPlayShowsTheBuyDialogAndAFailedPaymentFinishes() throws Exception {
		// Both answers finish the screen, and each shows its own toast.
		for (int answer : new int[] {PayResultInfo.FAILED, PayResultInfo.CANCELLED}) {
			HomeSDK.setPayAnswer(answer);
			Dialog buy = afterTheTrial();
			assertTrue(buy.isShowing());
			assertFalse(shadowOf(buy).isCancelable());
			click(buy, R.id.dialog_ok);

			// The logged pay call carries the answer the stub gave.
			assertTrue(Device.logged("HomeSDK", "pay: billing 1, property 001, sms 1, cpparam null, answer " + answer));
			int text = answer == PayResultInfo.FAILED ? R.string.pay_failed : R.string.pay_cancel;
			assertEquals(Device.game.get().getString(text), ShadowToast.getTextOfLatestToast());
			assertTrue(Device.game.get().isFinishing());
			// Leaving inside the loop lets the next answer boot a fresh screen.
			Device.leaveGame();
		}
	}

	@Test
	public void aSuccessfulPaymentIsStoredAndThePaidPlayerIsNotAskedAgain() throws Exception {
		HomeSDK.setPayAnswer(PayResultInfo.SUCCESS);
		click(afterTheTrial(), R.id.dialog_ok);
		assertEquals(Device.game.get().getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
		assertFalse(Device.game.get().isFinishing());
		// A successful payment is kept in the default shared preferences under "hasPay".
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Device.game.get()).getBoolean("hasPay", false));
		Device.leaveGame();

		// Resetting ShadowDialog makes the null prove the second boot showed no buy dialog.
		ShadowDialog.reset();
		assertNull(afterTheTrial());
	}

	@Test
	public void cancelOnTheBuyDialogFinishes() throws Exception {
		click(afterTheTrial(), R.id.dialog_cancel);
		assertTrue(Device.game.get().isFinishing());
	}
}
