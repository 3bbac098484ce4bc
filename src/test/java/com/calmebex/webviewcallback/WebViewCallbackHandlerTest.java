/*
 * Tests the web view dialog through the WebViewClient the handler installs, reached through
 * Robolectric's shadow of the WebView. The shared callback counts dismissals and decides by URL
 * ending: /external is overridden and /done is intercepted. The first test covers loading,
 * JavaScript, URL routing, the height set after a page finishes, and closing. The second checks
 * that an intercepted request closes only the dialog it came from.
 */
package com.calmebex.webviewcallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

/** The web view dialog as Unity opens it, with the page events its WebViewClient reports. */
@RunWith(RobolectricTestRunner.class)
public class WebViewCallbackHandlerTest {
    private final WebViewCallbackHandler handler = new WebViewCallbackHandler();
    private int dismissals;
    /**
     * Decides only by the URL's ending, so each test picks the outcome through the URL it passes.
     */
    private final WebViewCallbackHandler.WebViewCallback callback = new WebViewCallbackHandler.WebViewCallback() {
        @Override
        public boolean shouldOverrideUrlLoading(String url) {
            return url.endsWith("/external");
        }

        @Override
        public boolean shouldInterceptRequest(String url) {
            return url.endsWith("/done");
        }

        @Override
        public void handleDialogDismiss() {
            dismissals++;
        }
    };

    @Before
    public void setUnityActivity() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Dialog open(String url) {
        handler.openWebViewDialogWithUnity(url, callback);
        return ShadowDialog.getLatestDialog();
    }

    private static WebView webViewOf(Dialog dialog) {
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * WebResourceRequest is an interface; the proxy answers every method with the parsed URL, so
     * getUrl gives it back. The looper is then idled so any reaction the handler posts runs before
     * the test checks.
     */
    private static void request(Dialog dialog, String url) {
        WebView webView = webViewOf(dialog);
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogShowsThePageReportsItsEventsAndCloses() {
        Dialog dialog = open("https://example.com/offer");
        WebView webView = webViewOf(dialog);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(dialog.isShowing());
        assertEquals("https://example.com/offer", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // True means the handler takes that URL itself instead of loading it in the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/external"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        // A request that does not end in /done leaves the dialog open.
        request(dialog, "https://example.com/next");
        assertTrue(dialog.isShowing());

        // Finishing a page sets the web view's height to 90% of the activity's visible frame,
        // truncated; for example, a 1000 px frame gives 900.
        client.onPageFinished(webView, "https://example.com/offer");
        Rect frame = new Rect();
        UnityPlayer.currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        assertEquals((int) (frame.height() * 0.9f), webView.getLayoutParams().height);

        // The dismiss callback runs only once the looper is idled, which makes the count 1.
        handler.closeWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissals);
    }

    @Test
    public void anInterceptedRequestClosesItsOwnDialogNotANewerOne() {
        Dialog first = open("https://example.com/first");
        Dialog second = open("https://example.com/second");

        // Both dialogs are open at once; the request comes from the first dialog's WebView.
        request(first, "https://example.com/done");
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        // Only one dismissal is counted, because the second dialog is untouched.
        assertEquals(1, dismissals);
    }
}
