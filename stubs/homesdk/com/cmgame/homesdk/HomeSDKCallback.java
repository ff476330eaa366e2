/* Stand-in for HomeSDK (not the SDK itself): the callbacks the game screen implements. */
package com.cmgame.homesdk;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

/**
 * Here the stub HomeSDK invokes only onDisComplete, always with an empty list, and onPayResult.
 */
public interface HomeSDKCallback {
	void onCtrlMotionEvent(Controller controller, MotionEvent event);

	void onCtrlKeyEvent(Controller controller, KeyEvent event);

	void onCtrlUpdate(Controller controller);

	void onOffline(Controller controller);

	void onAskToJoin(Controller controller);

	void onLogout(Controller controller);

	void onDisComplete(List<Controller> controllers);

	void onDataRecv(Controller controller, byte[] data);

	void onGameStart();

	void onGameHelpOpen(boolean open);

	void onGameEnd();

	void onPayResult(PayResultInfo payResult);

	void onIsAniming(boolean animing);
}
