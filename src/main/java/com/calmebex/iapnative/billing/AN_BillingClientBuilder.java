/*
 * Configures, by AN_HashStorage id, a BillingClient.Builder from AN_BillingClient.NewBuilder and
 * builds the client from it. EnablePendingPurchases and SetListener have to be called before Build
 * because they change the builder that Build reads.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.calmebex.iapnative.core.templates.AN_LinkedObject;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.calmebex.iapnative.core.utility.AN_UnityBridge;

public class AN_BillingClientBuilder {
	public static void EnablePendingPurchases(int bcbNativeHashId)
	{
		BillingClient.Builder bcbNative = (BillingClient.Builder) AN_HashStorage.get(bcbNativeHashId);
		bcbNative.enablePendingPurchases();
	}

	public static void SetListener(int bcbNativeHashId, final AN_CallbackJsonHandler purchasesUpdatedResponseListener)
	{
		BillingClient.Builder bcbNative = (BillingClient.Builder) AN_HashStorage.get(bcbNativeHashId);
		// Every purchase update, including the outcome of a LaunchBillingFlow, goes to this
		// handler as an AN_PurchasesUpdatedResult.
		bcbNative.setListener((billingResult, list) -> {
			AN_UnityBridge.sendCallback(purchasesUpdatedResponseListener, new AN_PurchasesUpdatedResult(billingResult, list));
		});
	}

	public static String Build(int bcbNativeHashId)
	{
		BillingClient.Builder bcbNative = (BillingClient.Builder) AN_HashStorage.get(bcbNativeHashId);
		// Returns the built client as AN_LinkedObject JSON, and the AN_BillingClient calls take
		// its id.
		return new AN_LinkedObject(bcbNative.build()).toJson();
	}
}
