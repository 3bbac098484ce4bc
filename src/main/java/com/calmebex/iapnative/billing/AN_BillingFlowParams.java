/*
 * Carries purchase-flow options parsed from JSON and turns them into BillingFlowParams for
 * AN_BillingClient.LaunchBillingFlow, resolving the product through an AN_HashStorage id. A
 * subscription change is added only when an old SKU is given.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.calmebex.iapnative.core.utility.AN_HashStorage;

public class AN_BillingFlowParams {
	/**
	 * Nothing here writes these fields except the constructor defaults, so their values come from
	 * the parsed JSON.
	 */
	public class Builder {
		private String m_OldSku;
		private String m_PurchaseToken;
		private String m_AccountId;
		private String m_ProfileId;
		private boolean m_IsOfferPersonalized;
		private int m_ReplaceSkusProrationMode;
		private int m_SkuNativeHashId;

		public Builder()
		{
			m_ReplaceSkusProrationMode = 0;
			m_SkuNativeHashId = 0;
			m_IsOfferPersonalized = false;
		}
	}

	private AN_BillingFlowParams.Builder m_Builder;

	public BillingFlowParams getBillingFlowParams()
	{
		BillingFlowParams.Builder ntvBuilder = BillingFlowParams.newBuilder();

		// m_SkuNativeHashId must name a SkuDetails held in AN_HashStorage, such as
		// AN_SkuDetails.m_SkuDetailsHashId, or the cast fails.
		SkuDetails skuDetails = (SkuDetails) AN_HashStorage.get(m_Builder.m_SkuNativeHashId);

		ntvBuilder.setSkuDetails(skuDetails);
		ntvBuilder.setObfuscatedAccountId(m_Builder.m_AccountId);
		ntvBuilder.setObfuscatedProfileId(m_Builder.m_ProfileId);

		ntvBuilder.setIsOfferPersonalized(m_Builder.m_IsOfferPersonalized);

		// m_OldSku only gates this block and is not passed on, because the old subscription is
		// identified by m_PurchaseToken, and m_ReplaceSkusProrationMode is sent as given.
		if (m_Builder.m_OldSku != null && m_Builder.m_OldSku.length() > 0)
		{
			BillingFlowParams.SubscriptionUpdateParams.Builder subUpdbuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
			subUpdbuilder.setOldSkuPurchaseToken(m_Builder.m_PurchaseToken);
			subUpdbuilder.setReplaceSkusProrationMode(m_Builder.m_ReplaceSkusProrationMode);
			ntvBuilder.setSubscriptionUpdateParams(subUpdbuilder.build());
		}

		return ntvBuilder.build();
	}
}
