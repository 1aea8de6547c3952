package ru.telrerex.app.features.home

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Opens the payment page [url]. The page ends the payment by sending the user to its success or
 * failure address: a navigation to a path ending in "/success" reports [onSuccess], one ending in
 * "/fail" reports [onFailure]; neither is loaded. Every other address loads as usual.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PaymentWebView(url: String, onSuccess: () -> Unit, onFailure: () -> Unit, modifier: Modifier = Modifier) {
    val success by rememberUpdatedState(onSuccess)
    val failure by rememberUpdatedState(onFailure)
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val path = request.url.path.orEmpty().trimEnd('/')
                        return when {
                            path.endsWith("/success") -> true.also { success() }
                            path.endsWith("/fail") -> true.also { failure() }
                            else -> false
                        }
                    }
                }
                loadUrl(url)
            }
        },
    )
}
