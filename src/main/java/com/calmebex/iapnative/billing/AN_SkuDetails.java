/*
 * Copies every field of a billing-library SkuDetails into plain fields for the caller and stores
 * the native object in AN_HashStorage. The stored id travels with the copy, so the caller can hand
 * it back in AN_BillingFlowParams, which looks the SkuDetails up again to start a purchase.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.SkuDetails;
import com.calmebex.iapnative.core.utility.AN_HashStorage;

public class AN_SkuDetails
{
	private String m_Type;
	private String m_Sku;
	private String m_Title;
	private String m_Description;
	private String m_FreeTrialPeriod;
	private String m_IconUrl;
	private String m_IntroductoryPrice;
	/**
	 * Micro-unit amounts are a millionth of the currency unit, so 1990000 with currency code USD
	 * means 1.99 dollars.
	 */
	private long m_IntroductoryPriceAmountMicros;
	private String m_IntroductoryPriceCycles;
	private String m_IntroductoryPricePeriod;
	private String m_OriginalPrice;
	private long m_OriginalPriceAmountMicros;
	private String m_Price;
	private long m_PriceAmountMicros;
	private String m_PriceCurrencyCode;
	private String m_SubscriptionPeriod;
	private String m_OriginalJson;
	private int m_SkuDetailsHashId;

	public AN_SkuDetails(SkuDetails ntvSkuDetails)
	{
		m_Type = ntvSkuDetails.getType();
		m_Sku = ntvSkuDetails.getSku();
		m_Title = ntvSkuDetails.getTitle();
		m_Description = ntvSkuDetails.getDescription();
		m_FreeTrialPeriod = ntvSkuDetails.getFreeTrialPeriod();
		m_IconUrl = ntvSkuDetails.getIconUrl();
		m_IntroductoryPrice = ntvSkuDetails.getIntroductoryPrice();
		m_IntroductoryPriceAmountMicros = ntvSkuDetails.getIntroductoryPriceAmountMicros();

		// The cycle count is stored as text, so 3 becomes "3".
		m_IntroductoryPriceCycles = Integer.toString(ntvSkuDetails.getIntroductoryPriceCycles());
		m_IntroductoryPricePeriod = ntvSkuDetails.getIntroductoryPricePeriod();
		m_OriginalPrice = ntvSkuDetails.getOriginalPrice();
		m_OriginalPriceAmountMicros = ntvSkuDetails.getOriginalPriceAmountMicros();
		m_Price = ntvSkuDetails.getPrice();
		m_PriceAmountMicros = ntvSkuDetails.getPriceAmountMicros();
		m_PriceCurrencyCode = ntvSkuDetails.getPriceCurrencyCode();
		m_SubscriptionPeriod = ntvSkuDetails.getSubscriptionPeriod();
		m_OriginalJson = ntvSkuDetails.getOriginalJson();

		// Each construction adds the native object again, even for the same SkuDetails, and this
		// id is what m_SkuNativeHashId must match.
		m_SkuDetailsHashId = AN_HashStorage.add(ntvSkuDetails);
	}
}
