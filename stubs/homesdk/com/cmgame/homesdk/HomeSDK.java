/*
 * Stand-in for HomeSDK's controller and billing service (not the SDK itself): only the members
 * the game screen calls. Discovery finds no controller; pay answers unpaid (PayResultInfo.FAILED)
 * unless a test's own call to setPayAnswer chose another answer; exitGame ends the instance.
 * Each call is logged under the tag "HomeSDK".
 */
package com.cmgame.homesdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class HomeSDK {
	private static HomeSDK instance;
	private static int payAnswer = PayResultInfo.FAILED;

	private final HomeSDKCallback callback;

	private HomeSDK(HomeSDKCallback callback) {
		this.callback = callback;
	}

	public static HomeSDK getInstance(GameInfo gameInfo, Context context, HomeSDKCallback callback) {
		if (instance == null) {
			Log.i("HomeSDK", "getInstance: " + gameInfo);
			instance = new HomeSDK(callback);
		}
		return instance;
	}

	/** For tests only: the answer the next payments get. */
	public static void setPayAnswer(int answer) {
		payAnswer = answer;
	}

	public void discoverCtrls(Context context) {
		Log.i("HomeSDK", "discoverCtrls: none found");
		callback.onDisComplete(new ArrayList<Controller>());
	}

	public void pay(PaymentInfo paymentInfo, Context context) {
		Log.i("HomeSDK", "pay: " + paymentInfo + ", answer " + payAnswer);
		callback.onPayResult(new PayResultInfo(payAnswer));
	}

	public void exitGame() {
		Log.i("HomeSDK", "exitGame");
		if (instance == this) {
			instance = null;
		}
	}
}
