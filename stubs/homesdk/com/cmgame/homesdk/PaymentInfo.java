/* Stand-in for HomeSDK (not the SDK itself): what a payment buys. */
package com.cmgame.homesdk;

/**
 * Setters only; toString, which pay logs, is the sole reader of every field.
 */
public class PaymentInfo {
	private String billingIndex;
	private String propertyId;
	private String useSms;
	private String cpparam;

	public void setBillingIndex(String billingIndex) {
		this.billingIndex = billingIndex;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	public void setUseSms(String useSms) {
		this.useSms = useSms;
	}

	public void setCpparam(String cpparam) {
		this.cpparam = cpparam;
	}

	@Override
	public String toString() {
		return String.format("billing %s, property %s, sms %s, cpparam %s", billingIndex, propertyId, useSms, cpparam);
	}
}
