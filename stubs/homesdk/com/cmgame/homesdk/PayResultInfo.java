/* Stand-in for HomeSDK (not the SDK itself): a payment's answer, as the game screen reads it. */
package com.cmgame.homesdk;

public class PayResultInfo {
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	public static final int CANCELLED = 2;

	private final int payResult;

	public PayResultInfo(int payResult) {
		this.payResult = payResult;
	}

	public int getPayResult() {
		return payResult;
	}
}
