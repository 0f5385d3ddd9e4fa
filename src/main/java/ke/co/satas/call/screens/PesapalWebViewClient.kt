/*
 * Lets the WebView load every URL itself and calls onDone when a page finishes loading at a URL
 * with both the expected host and the callback path.
 */
package ke.co.satas.call.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PesapalWebViewClient(
    private val onDone: () -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // A null URL becomes empty, which fails both checks, so onDone is skipped.
        val u = url ?: ""
        // The payment flow is finished once the backend callback page has loaded
        if (u.contains("calls.provider.example") && u.contains("/wallet/callback/pesapal")) {
            onDone()
        }
    }
}
