/*
 * Wraps a billing SKU-details query response for serialization: a non-OK response code becomes an
 * SA_Error carrying the code and debug message, and each returned SkuDetails is wrapped in an
 * AN_SkuDetails.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.calmebex.iapnative.core.templates.SA_Error;
import com.calmebex.iapnative.core.templates.SA_Result;

import java.util.ArrayList;
import java.util.List;

public class AN_SkuDetailsResult extends SA_Result {
    private List<AN_SkuDetails> m_SkuDetailsList = new ArrayList<AN_SkuDetails>();

    public AN_SkuDetailsResult(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            this.setError(new SA_Error(billingResult.getResponseCode(), billingResult.getDebugMessage()));
        }

        // The list is still filled when an error was set, and a null list leaves it empty rather
        // than null.
        if (skuDetailsList != null) {
            for (SkuDetails item : skuDetailsList) {
                m_SkuDetailsList.add(new AN_SkuDetails(item));
            }
        }
    }
}
