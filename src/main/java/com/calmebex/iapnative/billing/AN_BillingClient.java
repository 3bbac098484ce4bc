/*
 * Exposes static entry points that drive a Google Play BillingClient for the caller behind
 * AN_UnityBridge, which refers to native objects by integer ids kept in AN_HashStorage. NewBuilder
 * hands out a BillingClient.Builder, AN_BillingClientBuilder configures and builds it, and every
 * other method here looks the built client up by id and casts it. Request parameters arrive as
 * JSON strings parsed by AN_UnityBridge.fromJson into the AN_*Params classes. Asynchronous replies
 * are wrapped in SA_Result subclasses and returned through AN_UnityBridge.sendCallback. The
 * billing library expects StartConnection to report success before purchases, queries, consumes or
 * acknowledgements are issued.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.calmebex.iapnative.core.templates.AN_LinkedObject;
import com.calmebex.iapnative.core.templates.SA_Result;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.calmebex.iapnative.core.utility.AN_UnityBridge;

public class AN_BillingClient {
	/**
	 * Binds the builder to AN_UnityBridge.currentActivity and returns the JSON of an
	 * AN_LinkedObject that wraps it, for the caller to use when configuring the builder.
	 */
	public static String NewBuilder() {
		BillingClient.Builder builder = BillingClient.newBuilder(AN_UnityBridge.currentActivity);
		AN_LinkedObject linkedObject = new AN_LinkedObject(builder);
		return linkedObject.toJson();
	}

	public static void StartConnection(int bcNativeHashId, final AN_CallbackJsonHandler onBillingSetupFinished, final AN_CallbackJsonHandler onBillingServiceDisconnected)
	{
		// Each method casts what the id resolves to, so an id that refers to a builder or a
		// SkuDetails instead of a built client throws ClassCastException.
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);
		
		bcNative.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				SA_Result result;
				// OK maps to the no-argument SA_Result, and any other code is passed on together
				// with its debug message.
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					result = new SA_Result();
				}
				else {
					result = new SA_Result(billingResult.getResponseCode(), billingResult.getDebugMessage());
				}
				AN_UnityBridge.sendCallback(onBillingSetupFinished, result);
			}

			@Override
			public void onBillingServiceDisconnected() {
				SA_Result result = new SA_Result();
				AN_UnityBridge.sendCallback(onBillingServiceDisconnected, result);
			}
		});
	}

	/**
	 * The BillingResult of launchBillingFlow is not returned, so the purchase outcome reaches the
	 * caller only through the listener set in AN_BillingClientBuilder.SetListener.
	 */
	public static void LaunchBillingFlow(int bcNativeHashId, String billingFlowParamsJson)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);

		AN_BillingFlowParams billingFlowParams = AN_UnityBridge.fromJson(billingFlowParamsJson, AN_BillingFlowParams.class);
		bcNative.launchBillingFlow(AN_UnityBridge.currentActivity, billingFlowParams.getBillingFlowParams());
	}

	public static void ConsumeAsync(int bcNativeHashId, String consumeParamsJson, final AN_CallbackJsonHandler consumeResponse)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);

		AN_ConsumeParams consumeParams = AN_UnityBridge.fromJson(consumeParamsJson, AN_ConsumeParams.class);
		// The reply carries the token even when consuming failed, so the caller can match each
		// reply to its purchase.
		bcNative.consumeAsync(consumeParams.getConsumeParams(), (billingResult, purchaseToken) -> {
			AN_UnityBridge.sendCallback(consumeResponse, new AN_OnConsumeResponseResult(billingResult, purchaseToken));
		});
	}

	public static void AcknowledgePurchase(int bcNativeHashId, String acknowledgePurchaseParamsJson, final AN_CallbackJsonHandler acknowledgeResponse)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);
		AN_AcknowledgePurchaseParams acknowledgePurchaseParams = AN_UnityBridge.fromJson(acknowledgePurchaseParamsJson, AN_AcknowledgePurchaseParams.class);
		// Uses the same OK-or-error mapping as onBillingSetupFinished.
		bcNative.acknowledgePurchase(acknowledgePurchaseParams.getAcknowledgeParams(), billingResult -> {
			SA_Result result;
			if (billingResult.getResponseCode() == BillingResponseCode.OK) {
				result = new SA_Result();
			}
			else {
				result = new SA_Result(billingResult.getResponseCode(), billingResult.getDebugMessage());
			}
			AN_UnityBridge.sendCallback(acknowledgeResponse, result);
		});
	}

	public static void QuerySkuDetailsAsync(int bcNativeHashId, String skuDetailsParamsJson, final AN_CallbackJsonHandler skuDetailsResponse)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);
		AN_SkuDetailsParams skuDetailsParams = AN_UnityBridge.fromJson(skuDetailsParamsJson, AN_SkuDetailsParams.class);
		// The native params are built here from the getters, so an AN_SkuDetailsParams whose JSON
		// lacks a builder throws NullPointerException.
		SkuDetailsParams.Builder ntvBuilder = SkuDetailsParams.newBuilder();
		ntvBuilder.setType(skuDetailsParams.getType());
		ntvBuilder.setSkusList(skuDetailsParams.getSkusList());
		bcNative.querySkuDetailsAsync(ntvBuilder.build(), (billingResult, list) -> AN_UnityBridge.sendCallback(skuDetailsResponse, new AN_SkuDetailsResult(billingResult, list)) );
	}

	public static void QueryPurchasesAsync(int bcNativeHashId, String skuType, final AN_CallbackJsonHandler queryPurchasesCallback)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);
		// skuType is sent as the product type, and the response code is also stored separately in
		// PurchasesResult.m_ResponseCode.
		bcNative.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(), (billingResult, list) ->
			AN_UnityBridge.sendCallback(queryPurchasesCallback, new AN_Purchase.PurchasesResult(billingResult.getResponseCode(), billingResult, list) )
		);
	}

	public static void QueryPurchaseHistoryAsync(int bcNativeHashId, String skuType, final AN_CallbackJsonHandler queryPurchaseHistoryCallback)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);
		// A null record list yields an empty list in the result, and a non-OK code sets an error.
		bcNative.queryPurchaseHistoryAsync(skuType, (billingResult, list) ->
			AN_UnityBridge.sendCallback(queryPurchaseHistoryCallback, new AN_OnPurchaseHistoryResponseResult(billingResult, list))
		);
	}

	/**
	 * The client stays in AN_HashStorage after ending, and IsReady then reports false.
	 */
	public static void EndConnection(int bcNativeHashId)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);
		bcNative.endConnection();
	}

	public static boolean IsReady(int bcNativeHashId)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);
		return bcNative.isReady();
	}

	/**
	 * Returns the raw response code instead of a boolean, so OK means supported and
	 * FEATURE_NOT_SUPPORTED means not supported.
	 */
	public static int IsFeatureSupported(int bcNativeHashId, String feature)
	{
		BillingClient bcNative = (BillingClient) AN_HashStorage.get(bcNativeHashId);
		BillingResult result = bcNative.isFeatureSupported(feature);
		return result.getResponseCode();
	}
}
