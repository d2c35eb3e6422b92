/*
 * Turns WebView page events into a single boolean loading callback, so a caller can show progress
 * while a page loads.
 */
package digital.vmstudio.code.feature.ai

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient that reports loading state transitions: true when a page
 * starts, false when it finishes or fails.
 */
class LiveUrlWebViewClient(
    private val onLoadingChange: (Boolean) -> Unit,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onLoadingChange(true)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onLoadingChange(false)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Any reported resource error sets loading to false, the same value a finished page
        // reports.
        onLoadingChange(false)
    }
}
