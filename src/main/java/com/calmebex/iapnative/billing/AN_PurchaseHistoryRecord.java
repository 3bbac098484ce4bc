/*
 * Copies the fields of a billing-library PurchaseHistoryRecord into plain fields, so purchase
 * history can be sent to the caller inside AN_OnPurchaseHistoryResponseResult.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public class AN_PurchaseHistoryRecord {
	private String m_DeveloperPayload;
	private String m_OriginalJson;
	private long m_PurchaseTime;
	private String m_PurchaseToken;
	private String m_Signature;
	private List<String> m_Skus;

	public AN_PurchaseHistoryRecord(PurchaseHistoryRecord ntvRecord)
	{
		m_DeveloperPayload = ntvRecord.getDeveloperPayload();
		m_OriginalJson = ntvRecord.getOriginalJson();
		m_PurchaseTime = ntvRecord.getPurchaseTime();
		m_PurchaseToken = ntvRecord.getPurchaseToken();
		m_Signature = ntvRecord.getSignature();
		m_Skus = ntvRecord.getSkus();
	}
}
