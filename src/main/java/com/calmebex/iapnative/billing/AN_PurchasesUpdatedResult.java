package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.calmebex.iapnative.core.templates.SA_Error;
import com.calmebex.iapnative.core.templates.SA_Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both the purchases-updated listener and, through AN_Purchase.PurchasesResult, purchase
 * queries.
 */
public class AN_PurchasesUpdatedResult extends SA_Result {
	private List<AN_Purchase> m_Purchases;

	public AN_PurchasesUpdatedResult(BillingResult billingResult, List<Purchase> ntvPurchases)
	{
		super();

		// Created before any check, so a null purchase list leaves an empty list.
		m_Purchases = new ArrayList<AN_Purchase>();
		if (billingResult.getResponseCode() != BillingResponseCode.OK)
		{
			setError(new SA_Error(billingResult.getResponseCode(), billingResult.getDebugMessage()));
		}

		// Purchases are kept even when an error was set.
		if (ntvPurchases != null)
		{
			for (Purchase ntvPurchase : ntvPurchases)
			{
				m_Purchases.add(new AN_Purchase(ntvPurchase));
			}
		}
	}
}
