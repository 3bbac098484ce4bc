/*
 * Holds a purchase token parsed from JSON and turns it into the billing library's
 * AcknowledgePurchaseParams for AN_BillingClient.AcknowledgePurchase.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;

public class AN_AcknowledgePurchaseParams {
	private AN_AcknowledgePurchaseParams.Builder m_Builder;

	public class Builder {
		public String m_PurchaseToken;

		public Builder() {
		}
	}

	/**
	 * m_Builder is set only by the JSON parse, so JSON without it makes this throw
	 * NullPointerException.
	 */
	public AcknowledgePurchaseParams getAcknowledgeParams() {
		AcknowledgePurchaseParams.Builder ntvBuilder = AcknowledgePurchaseParams.newBuilder();
		ntvBuilder.setPurchaseToken(m_Builder.m_PurchaseToken);
		return ntvBuilder.build();
	}
}
