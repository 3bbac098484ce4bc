/*
 * Drives the native plugin the way a Unity host would, in three parts: billing through int handles
 * and JSON requests, then keystore encryption and signing, then the web view dialog. Each billing
 * job answers through a printer handler. The handler prints the answer and keeps the latest one in
 * lastJson, which the SKU step reads to find the product to buy. Answers reach the handlers only
 * when the main looper is idled, so each batch of asynchronous calls is followed by
 * letCallbacksArrive before anything depends on its results. Handles made early, the builder and
 * the client, are disposed only after the connection has ended.
 */
package com.calmebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.calmebex.iapnative.billing.AN_BillingClient;
import com.calmebex.iapnative.billing.AN_BillingClientBuilder;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.calmebex.iapnative.core.utility.AN_Logger;
import com.calmebex.iapnative.core.utility.AN_UnityBridge;
import com.calmebex.keystoretool.KeyStoreCrypto;
import com.calmebex.keystoretool.KeyStoreUtils;
import com.calmebex.keystoretool.RsaSigner;
import com.calmebex.webviewcallback.WebViewCallbackHandler;
import com.unity3d.player.UnityPlayer;

import devicekeystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.Security;

/**
 * The project's start: it does Unity's part, under Robolectric, and prints what comes back. It is
 * not a test and asserts nothing. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Written by every printer callback and read once, right after the SKU query, so that query's
     * answer must be the last one delivered before it is read.
     */
    private String lastJson;

    /**
     * Builds a handler that prints the answer under a label and also stores it in lastJson; the
     * success flag is ignored.
     */
    private AN_CallbackJsonHandler printer(String label) {
        return (json, success) -> {
            lastJson = json;
            System.out.println("billing  " + label + ": " + json);
        };
    }

    /**
     * Runs every task queued on Robolectric's paused main looper, which is when the plugin's
     * answers reach their handlers.
     */
    private static void letCallbacksArrive() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linked objects come back as JSON whose m_HashCode is the int handle that later calls take;
     * for example, {"m_HashCode":12} gives 12.
     */
    private static int handle(String linkedObjectJson) throws Exception {
        return new JSONObject(linkedObjectJson).getInt("m_HashCode");
    }

    @Test
    public void run() throws Exception {
        // A live Robolectric activity is put in UnityPlayer.currentActivity before any plugin call
        // is made.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Registers the provider with java.security before the keystore part below asks for an
        // AndroidKeyStore.
        Security.addProvider(new AndroidKeyStoreProvider());
        // Seeds the static catalogue with two inapp products; prices are in micros, so 990000 is
        // $0.99 and 2990000 is $2.99.
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 gems\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"no_ads\",\"type\":\"inapp\",\"title\":\"No ads\","
                + "\"price\":\"$2.99\",\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\"}"));

        AN_Logger.SetLogLevel(true, true, true, false);
        AN_UnityBridge.RegisterMessageHandler();
        // The builder is set up through its handle, and Build then returns a separate client
        // handle; both stay stored until disposed at the end.
        String builderJson = AN_BillingClient.NewBuilder();
        System.out.println("billing  NewBuilder: " + builderJson);
        int builder = handle(builderJson);
        AN_BillingClientBuilder.EnablePendingPurchases(builder);
        AN_BillingClientBuilder.SetListener(builder, printer("purchases updated"));
        int client = handle(AN_BillingClientBuilder.Build(builder));
        // Setup and disconnect get separate printers; the disconnect one only prints after
        // EndConnection below.
        AN_BillingClient.StartConnection(client, printer("setup finished"), printer("service disconnected"));
        letCallbacksArrive();

        // The request uses the m_Builder shape, naming the product type and both SKU ids.
        AN_BillingClient.QuerySkuDetailsAsync(client,
                "{\"m_Builder\":{\"m_Type\":\"inapp\",\"m_SkusList\":[\"gems_100\",\"no_ads\"]}}", printer("sku details"));
        letCallbacksArrive();
        // The flow is launched by the first product's native hash id, not by its SKU string.
        int gems = new JSONObject(lastJson).getJSONArray("m_SkuDetailsList").getJSONObject(0).getInt("m_SkuDetailsHashId");
        // The purchase flow ends cancelled and reports to the purchases updated printer, so
        // nothing becomes owned here.
        AN_BillingClient.LaunchBillingFlow(client, "{\"m_Builder\":{\"m_SkuNativeHashId\":" + gems + "}}");
        AN_BillingClient.QueryPurchasesAsync(client, "inapp", printer("purchases"));
        AN_BillingClient.QueryPurchaseHistoryAsync(client, "inapp", printer("purchase history"));
        // Both use a token no purchase has, so each answers with an ITEM_NOT_OWNED error rather
        // than success.
        AN_BillingClient.ConsumeAsync(client, "{\"m_Builder\":{\"m_PurchaseToken\":\"not-owned\"}}", printer("consume"));
        AN_BillingClient.AcknowledgePurchase(client, "{\"m_Builder\":{\"m_PurchaseToken\":\"not-owned\"}}", printer("acknowledge"));
        // One idle delivers the answers of all five calls above.
        letCallbacksArrive();
        System.out.println("billing  IsReady: " + AN_BillingClient.IsReady(client));
        System.out.println("billing  IsFeatureSupported(subscriptions): " + AN_BillingClient.IsFeatureSupported(client, "subscriptions"));
        // After this the client is not ready, and the disconnect printer fires once the looper
        // runs.
        AN_BillingClient.EndConnection(client);
        letCallbacksArrive();
        System.out.println("billing  IsReady after EndConnection: " + AN_BillingClient.IsReady(client));
        // Disposed handles are gone from AN_HashStorage, so get returns null for both, as the
        // printed check shows.
        AN_HashStorage.Dispose(client);
        AN_HashStorage.Dispose(builder);
        System.out.println("billing  handles disposed: " + (AN_HashStorage.get(client) == null && AN_HashStorage.get(builder) == null));

        byte[] text = "high score 4200".getBytes(StandardCharsets.UTF_8);
        // Each keystore call returns a future, and get() blocks for its result; data from encrypt
        // is read back with decryptWithDerivedAlias under the same name.
        byte[] cipherText = KeyStoreCrypto.encrypt("player", text).get();
        System.out.println("keystore encrypted: " + cipherText.length + " bytes");
        System.out.println("keystore decrypted: " + new String(KeyStoreCrypto.decryptWithDerivedAlias("player", cipherText).get(), StandardCharsets.UTF_8));
        byte[] signature = RsaSigner.signWithDerivedAlias("player", text).get();
        System.out.println("keystore signed: " + signature.length + " bytes; verified: " + RsaSigner.verifyWithDerivedAlias("player", text, signature).get());
        // The keystore test shows that hasKeyAsync creates a missing key, so the first check
        // prints false and the later one prints true.
        System.out.println("keystore hasKey(profile): " + KeyStoreUtils.hasKey("profile"));
        System.out.println("keystore hasKeyAsync(profile): " + KeyStoreUtils.hasKeyAsync("profile").get());
        System.out.println("keystore hasKey(profile): " + KeyStoreUtils.hasKey("profile"));
        // Removes every entry, so both the profile key and the player key are gone afterwards.
        KeyStoreUtils.deleteAllEntries();
        System.out.println("keystore after deleteAllEntries, hasKey(profile): " + KeyStoreUtils.hasKey("profile")
                + ", hasKey(player): " + KeyStoreUtils.hasKey("player"));

        WebViewCallbackHandler webView = new WebViewCallbackHandler();
        // This callback lets every URL load and intercepts nothing; only the dismiss hook does
        // anything.
        webView.openWebViewDialogWithUnity("https://example.com/offers", new WebViewCallbackHandler.WebViewCallback() {
            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                return false;
            }

            @Override
            public boolean shouldInterceptRequest(String url) {
                return false;
            }

            @Override
            public void handleDialogDismiss() {
                System.out.println("web view dismiss callback ran");
            }
        });
        // The dialog is the latest one Robolectric saw shown, and the WebView is the first child
        // of its content view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("web view dialog showing: " + dialog.isShowing() + ", URL loaded: " + shadowOf(page).getLastLoadedUrl());
        // Dismisses the dialog; the dismiss callback prints once the looper is idled.
        webView.closeWebView();
        letCallbacksArrive();
    }
}
