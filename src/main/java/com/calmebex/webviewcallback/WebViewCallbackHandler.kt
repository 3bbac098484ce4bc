/*
 * Shows a URL in a JavaScript-enabled WebView inside a dialog over the given activity or Unity's
 * current activity, and reports back through a WebViewCallback. openWebViewDialog builds the
 * dialog, stores it in mainDialog and hands it to the WebViewClient, so either the client or
 * closeWebView can dismiss it. Every dismissal, whether from either of these paths or from the
 * user, reaches handleDialogDismiss through the dismiss listener.
 */
package com.calmebex.webviewcallback

import android.app.Activity
import android.app.Dialog
import android.graphics.Rect
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.unity3d.player.UnityPlayer

class WebViewCallbackHandler {
    private val tag = "WebViewCallbackHandler"
    /**
     * Holds only the most recently opened dialog; a second open replaces the reference, so
     * closeWebView no longer reaches the earlier dialog.
     */
    private var mainDialog: Dialog? = null

    interface WebViewCallback {
        fun shouldOverrideUrlLoading(url: String): Boolean
        fun shouldInterceptRequest(url: String): Boolean
        fun handleDialogDismiss()
    }

    /**
     * Does nothing if no dialog has been opened yet.
     */
    fun closeWebView() {
        mainDialog?.dismiss()
    }

    fun openWebViewDialogWithUnity(url: String, callback: WebViewCallback) {
        Log.d(tag, "openWebViewDialogWithUnity")
        openWebViewDialog(UnityPlayer.currentActivity, url, callback)
    }

    fun openWebViewDialog(activity: Activity, url: String, callback: WebViewCallback) {
        Log.d(tag, "openWebViewDialog: $url")
        mainDialog = Dialog(activity)
        val webView = WebView(activity).apply {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            settings.javaScriptEnabled = true
            // mainDialog was assigned just above, so the non-null assertion holds here.
            webViewClient = createWebViewClient(activity, callback, mainDialog!!)
            loadUrl(url)
        }

        mainDialog?.setContentView(webView)
        mainDialog?.setOnDismissListener {
            callback.handleDialogDismiss()
        }
        mainDialog?.show()
    }

    private fun createWebViewClient(activity: Activity, callback: WebViewCallback, dialog: Dialog) = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val reqUrl = request.url.toString()
            // The callback decides which requests close the dialog; the request itself still loads normally.
            if (callback.shouldInterceptRequest(reqUrl)) {
                dialog.dismiss()
            }
            return super.shouldInterceptRequest(view, request)
        }

        @Deprecated("Deprecated in Java", ReplaceWith("shouldOverrideUrlLoading(view, request)"))
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning true stops the WebView from loading the URL itself; returning false lets
            // it load.
            return callback.shouldOverrideUrlLoading(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Size the web view to 90% of the visible window height.
            val rect = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(rect)
            val params = view.layoutParams
            // This runs after each finished page load; for example, a 2000-pixel visible frame
            // gives a height of 1800 pixels.
            params.height = (rect.height() * 0.9f).toInt()
            view.layoutParams = params
        }
    }
}
