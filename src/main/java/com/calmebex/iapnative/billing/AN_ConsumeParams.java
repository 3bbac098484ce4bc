/*
 * Holds a purchase token parsed from JSON and converts it into ConsumeParams for
 * AN_BillingClient.ConsumeAsync.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.ConsumeParams;

public class AN_ConsumeParams
{
	public class Builder
	{
		private String m_PurchaseToken;
		public Builder() { }
	}

	private Builder m_Builder;

	/**
	 * Throws NullPointerException when the parsed JSON lacked a builder.
	 */
	public ConsumeParams getConsumeParams()
	{
		ConsumeParams.Builder ntvBuilder = ConsumeParams.newBuilder();
		ntvBuilder.setPurchaseToken(m_Builder.m_PurchaseToken);
		return ntvBuilder.build();
	}
}
