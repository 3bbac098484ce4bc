// Stand-in for Google Play billing's PurchaseHistoryRecord: a purchase's record, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PurchaseHistoryRecord {
    final JSONObject json;
    private final String signature;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
        this.signature = signature;
    }

    public String getOriginalJson() {
        // This re-serialises the JSON, unlike the library, which returns the given string.
        return json.toString();
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        // Unlike the library, there is no fallback to a single "productId" field.
        JSONArray productIds = json.optJSONArray("productIds");
        for (int i = 0; productIds != null && i < productIds.length(); i++) {
            skus.add(productIds.optString(i));
        }
        return skus;
    }
}
