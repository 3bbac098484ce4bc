/*
 * Tests the billing bridge end to end against the in-memory billing client. Each test makes a
 * client handle through the builder calls, sends a job as a JSON request, idles the main looper
 * and reads the last JSON answer. All job answers go to one shared handler that appends to
 * answers. Purchase updates from the billing flow go to purchasesUpdated through the builder's
 * listener. The catalogue and owned purchases sit in static fields of the billing client, so
 * products and purchases a test adds are seen by its later calls.
 */
package com.calmebex.iapnative.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.calmebex.iapnative.core.templates.SA_Result;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.calmebex.iapnative.core.utility.AN_Logger;
import com.calmebex.iapnative.core.utility.AN_UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Each billing job as Unity drives it: int handles and JSON in, JSON callbacks back on Unity's looper. */
@RunWith(RobolectricTestRunner.class)
public class AN_BillingClientTest {
    /**
     * Filled only by the builder's purchases updated listener, for example when LaunchBillingFlow
     * ends.
     */
    private final List<String> purchasesUpdated = new ArrayList<>();
    /**
     * Every job's answer is appended here, and tests read only the last entry, so each check must
     * come right after the job it is about.
     */
    private final List<String> answers = new ArrayList<>();
    private final AN_CallbackJsonHandler answer = (json, success) -> answers.add(json);

    /**
     * Every test gets a fresh activity as UnityPlayer.currentActivity and a registered bridge
     * before any handle is made.
     */
    @Before
    public void registerBridge() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AN_UnityBridge.RegisterMessageHandler();
    }

    private static int handle(String linkedObjectJson) throws Exception {
        return new JSONObject(linkedObjectJson).getInt("m_HashCode");
    }

    /** Waits for the answers posted to Unity's looper and returns the last one. */
    private JSONObject lastAnswer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // If no answer has arrived, this throws IndexOutOfBoundsException and fails the test
        // rather than returning null.
        return new JSONObject(answers.get(answers.size() - 1));
    }

    /**
     * Setup and disconnect share one handler, so after EndConnection the answers list holds
     * exactly two entries. The setup answer arrives only at the next idle, which lastAnswer
     * performs.
     */
    private int connectedClient() throws Exception {
        int builder = handle(AN_BillingClient.NewBuilder());
        AN_BillingClientBuilder.EnablePendingPurchases(builder);
        AN_BillingClientBuilder.SetListener(builder, (json, success) -> purchasesUpdated.add(json));
        int client = handle(AN_BillingClientBuilder.Build(builder));
        AN_BillingClient.StartConnection(client, answer, answer);
        return client;
    }

    @Test
    public void clientConnectsAnswersAndDisconnects() throws Exception {
        int client = connectedClient();
        // A successful answer has no m_error key; a failure puts its code under m_error.m_code.
        assertFalse(lastAnswer().has("m_error"));
        assertTrue(AN_BillingClient.IsReady(client));
        // The response code comes back as an int: OK (0) while the client is ready, and
        // SERVICE_DISCONNECTED (-1) after EndConnection.
        assertEquals(BillingClient.BillingResponseCode.OK, AN_BillingClient.IsFeatureSupported(client, "subscriptions"));

        AN_BillingClient.EndConnection(client);
        assertFalse(lastAnswer().has("m_error"));
        assertEquals("setup, then disconnected", 2, answers.size());
        assertFalse(AN_BillingClient.IsReady(client));
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                AN_BillingClient.IsFeatureSupported(client, "subscriptions"));
    }

    @Test
    public void skuDetailsComeFromTheCatalogueAndTheFlowEndsUnpaid() throws Exception {
        // Only gems_100 is in the catalogue, so of the two requested SKUs one comes back; the
        // unknown id is left out rather than reported as an error.
        BillingClient.addProduct(new SkuDetails(
                "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000}"));
        int client = connectedClient();

        AN_BillingClient.QuerySkuDetailsAsync(client,
                "{\"m_Builder\":{\"m_Type\":\"inapp\",\"m_SkusList\":[\"gems_100\",\"gems_unknown\"]}}", answer);
        JSONArray details = lastAnswer().getJSONArray("m_SkuDetailsList");
        assertEquals(1, details.length());
        assertEquals("gems_100", details.getJSONObject(0).getString("m_Sku"));
        // The price is kept in micros, so 990000 means $0.99.
        assertEquals(990000, details.getJSONObject(0).getLong("m_PriceAmountMicros"));

        AN_BillingClient.LaunchBillingFlow(client,
                "{\"m_Builder\":{\"m_SkuNativeHashId\":" + details.getJSONObject(0).getInt("m_SkuDetailsHashId") + "}}");
        // The looper is idled directly because the result goes to purchasesUpdated, not to
        // answers, so lastAnswer would read the wrong list.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject updated = new JSONObject(purchasesUpdated.get(0));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, updated.getJSONObject("m_error").getInt("m_code"));
        // The billing client passes null purchases on cancel, yet the answer carries an empty
        // m_Purchases array.
        assertEquals(0, updated.getJSONArray("m_Purchases").length());
    }

    @Test
    public void ownedPurchasesAreListedAcknowledgedAndConsumed() throws Exception {
        int client = connectedClient();
        AN_BillingClient.QueryPurchasesAsync(client, "inapp", answer);
        assertEquals(0, lastAnswer().getJSONArray("m_Purchases").length());

        // Puts the purchase straight into the owned store; token-1 is the token that acknowledge
        // and consume look up.
        BillingClient.addPurchase("inapp", new Purchase(
                "{\"orderId\":\"GPA.1\",\"productIds\":[\"gems_100\"],\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "sig"));
        AN_BillingClient.QueryPurchasesAsync(client, "inapp", answer);
        JSONObject purchase = lastAnswer().getJSONArray("m_Purchases").getJSONObject(0);
        assertEquals("token-1", purchase.getString("m_PurchaseToken"));
        assertEquals("gems_100", purchase.getJSONArray("m_Skus").getString(0));
        AN_BillingClient.QueryPurchaseHistoryAsync(client, "inapp", answer);
        assertEquals("token-1", lastAnswer().getJSONArray("m_PurchaseHistoryRecordList").getJSONObject(0).getString("m_PurchaseToken"));

        // Acknowledging marks that same owned purchase, which the next query shows through
        // m_IsAcknowledged.
        AN_BillingClient.AcknowledgePurchase(client, "{\"m_Builder\":{\"m_PurchaseToken\":\"token-1\"}}", answer);
        assertFalse(lastAnswer().has("m_error"));
        AN_BillingClient.QueryPurchasesAsync(client, "inapp", answer);
        assertTrue(lastAnswer().getJSONArray("m_Purchases").getJSONObject(0).getBoolean("m_IsAcknowledged"));

        // Consuming removes the purchase from every type's list and echoes its token in the
        // answer.
        AN_BillingClient.ConsumeAsync(client, "{\"m_Builder\":{\"m_PurchaseToken\":\"token-1\"}}", answer);
        JSONObject consumed = lastAnswer();
        assertFalse(consumed.has("m_error"));
        assertEquals("token-1", consumed.getString("m_PurchaseToken"));
        AN_BillingClient.QueryPurchasesAsync(client, "inapp", answer);
        assertEquals(0, lastAnswer().getJSONArray("m_Purchases").length());

        // A second consume of the same token and an acknowledge of an unknown token both fail with
        // ITEM_NOT_OWNED (8).
        AN_BillingClient.ConsumeAsync(client, "{\"m_Builder\":{\"m_PurchaseToken\":\"token-1\"}}", answer);
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, lastAnswer().getJSONObject("m_error").getInt("m_code"));
        AN_BillingClient.AcknowledgePurchase(client, "{\"m_Builder\":{\"m_PurchaseToken\":\"unknown\"}}", answer);
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, lastAnswer().getJSONObject("m_error").getInt("m_code"));
        // HasError follows the response code: code 8 with an empty debug message still counts as
        // an error.
        assertTrue("a failure without a debug message", new SA_Result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "").HasError());
    }

    @Test
    public void disposedHandlesAreGoneAndTheLogLevelFiltersInfo() throws Exception {
        // With the first flag off, the hash storage removal message is not logged while LogError
        // still is; the finally turns all four flags back on even if an assertion fails.
        AN_Logger.SetLogLevel(false, true, true, false);
        try {
            int builder = handle(AN_BillingClient.NewBuilder());
            AN_HashStorage.Dispose(builder);
            assertNull(AN_HashStorage.get(builder));
            AN_Logger.LogError("error stays");

            // None of the lines under the AndroidNative tag may mention the removal, and the last
            // one must be the error just logged, at ERROR level.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AndroidNative");
            for (ShadowLog.LogItem item : logs) {
                assertFalse(item.msg, item.msg.contains("removed from hash storage"));
            }
            ShadowLog.LogItem last = logs.get(logs.size() - 1);
            assertEquals(Log.ERROR, last.type);
            assertEquals("error stays", last.msg);
        } finally {
            AN_Logger.SetLogLevel(true, true, true, true);
        }
    }
}
