/*
 * Turns a purchase-history reply into an SA_Result carrying AN_PurchaseHistoryRecord copies of
 * every returned record, with an error set when the response code is not OK.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.calmebex.iapnative.core.templates.SA_Error;
import com.calmebex.iapnative.core.templates.SA_Result;

import java.util.ArrayList;
import java.util.List;

public class AN_OnPurchaseHistoryResponseResult extends SA_Result
{
	private List<AN_PurchaseHistoryRecord> m_PurchaseHistoryRecordList;

	public AN_OnPurchaseHistoryResponseResult(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList)
	{
		super();
		// The list is created before any check, so it stays empty instead of null on failure.
		m_PurchaseHistoryRecordList = new ArrayList<AN_PurchaseHistoryRecord>();
		if (billingResult.getResponseCode() != BillingResponseCode.OK)
		{
			setError(new SA_Error(billingResult.getResponseCode(), billingResult.getDebugMessage()));
		}

		// Records are copied even when an error was set, and a null list is skipped.
		if (purchaseHistoryRecordList != null)
		{
			for (PurchaseHistoryRecord ntvRecord : purchaseHistoryRecordList)
			{
				m_PurchaseHistoryRecordList.add(new AN_PurchaseHistoryRecord(ntvRecord));
			}
		}
	}
}
