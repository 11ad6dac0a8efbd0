package com.draroren.librarian.ui.webview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** State holder for a [PlatformWebView] instance. */
class WebViewState {
    var canGoBack by mutableStateOf(false)
        /**
         * Writable only inside this module, so callers can observe navigation state but not change
         * it.
         */
        internal set
    var currentUrl by mutableStateOf("")
        internal set

    // Internal hooks set by the platform-specific WebView implementation
    internal var goBackFn: (() -> Unit)? = null
    internal var goForwardFn: (() -> Unit)? = null
    /**
     * While this is null, findLargestImage returns null and never invokes its callback.
     */
    internal var findImageFn: ((callback: (String) -> Unit) -> Unit)? = null
    internal var evaluateJsFn: ((js: String, callback: (String) -> Unit) -> Unit)? = null

    /**
     * Both calls do nothing and return null until a platform hook is installed.
     */
    fun goBack() = goBackFn?.invoke()
    fun goForward() = goForwardFn?.invoke()

    /**
     * Detects the largest visible image on the page and delivers its URL via [callback].
     * On desktop this is a no-op.
     */
    fun findLargestImage(callback: (imageUrl: String) -> Unit) =
        findImageFn?.invoke(callback)

    /**
     * Evaluates an arbitrary JavaScript snippet and delivers the result
     * via [callback]. On desktop this is a no-op.
     */
    fun evaluateJavascript(js: String, callback: (result: String) -> Unit) =
        evaluateJsFn?.invoke(js, callback)
}
