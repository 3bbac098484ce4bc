/*
 * Copies the fields of a billing-library Purchase into plain fields that are sent to the caller
 * inside result objects. Its nested PurchasesResult wraps a purchase query reply and adds the raw
 * response code.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class AN_Purchase {
	private String m_DeveloperPayload;
	private String m_OrderId;
	private String m_OriginalJson;
	private String m_PackageName;
	private int m_PurchaseState;
	private long m_PurchaseTime;
	private String m_PurchaseToken;
	private String m_Signature;
	private ArrayList<String> m_Skus;
	private boolean m_IsAcknowledged;
	private boolean m_IsAutoRenewing;

	public AN_Purchase(Purchase ntvPurchase)
	{
		m_DeveloperPayload = ntvPurchase.getDeveloperPayload();
		m_OrderId = ntvPurchase.getOrderId();
		m_OriginalJson = ntvPurchase.getOriginalJson();
		m_PackageName = ntvPurchase.getPackageName();
		// Holds the library's Purchase.PurchaseState value, so pending purchases can be told apart
		// from purchased ones.
		m_PurchaseState = ntvPurchase.getPurchaseState();
		m_PurchaseTime = ntvPurchase.getPurchaseTime();
		m_PurchaseToken = ntvPurchase.getPurchaseToken();
		m_Signature = ntvPurchase.getSignature();
		// A single purchase can cover several SKUs, so they are kept as a list.
		m_Skus = ntvPurchase.getSkus();
		m_IsAcknowledged = ntvPurchase.isAcknowledged();
		m_IsAutoRenewing = ntvPurchase.isAutoRenewing();
	}

	/**
	 * Reuses the purchases-updated conversion and adds the response code as a public field, so the
	 * caller sees the code on success too, when the base class sets no error.
	 */
	public static class PurchasesResult extends AN_PurchasesUpdatedResult {
		public int m_ResponseCode;

		public PurchasesResult(int responseCode, BillingResult billingResult, List<Purchase> ntvPurchases)
		{
			super(billingResult, ntvPurchases);
			m_ResponseCode = responseCode;
		}
	}
}
