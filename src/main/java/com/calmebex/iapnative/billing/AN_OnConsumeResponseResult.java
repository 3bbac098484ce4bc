/*
 * Reports the result of a consume request together with the token it concerned, and sets an error
 * from the billing result when consuming failed.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.calmebex.iapnative.core.templates.SA_Error;
import com.calmebex.iapnative.core.templates.SA_Result;

public class AN_OnConsumeResponseResult extends SA_Result {
	private String m_PurchaseToken;

	public AN_OnConsumeResponseResult(BillingResult billingResult, String purchaseToken)
	{
		super();

		// An error is set only for non-OK codes, so success leaves the base result error-free.
		if (billingResult.getResponseCode() != BillingResponseCode.OK)
		{
			setError(new SA_Error(billingResult.getResponseCode(), billingResult.getDebugMessage()));
		}

		m_PurchaseToken = purchaseToken;
	}
}
