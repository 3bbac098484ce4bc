// Stand-in for Google Play billing's Purchase: an owned purchase, read from its JSON. Acknowledging
// it sets "acknowledged" in that JSON.
package com.android.billingclient.api;

import org.json.JSONException;

public class Purchase extends PurchaseHistoryRecord {
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo, signature);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    /**
     * Raw here; the library maps 4 to PENDING, else PURCHASED.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    void acknowledge() {
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
