package com.draroren.librarian.ui.webview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.draroren.librarian.ui.util.stringResource

/**
 * JavaScript that finds the largest visible img element (at least 50x50) with an http(s) source,
 * by rendered size, and returns its URL, or an empty string if there is none.
 */
internal val FIND_IMAGE_JS = """
(function() {
    var imgs = document.querySelectorAll('img');
    var best = null, bestArea = 0;
    for (var i = 0; i < imgs.length; i++) {
        var img = imgs[i];
        var rect = img.getBoundingClientRect();
        if (rect.bottom < 0 || rect.top > window.innerHeight ||
            rect.right < 0 || rect.left > window.innerWidth) continue;
        var src = img.src || img.currentSrc || img.getAttribute('data-src') || img.getAttribute('data-original') || '';
        if (!/^https?:/.test(src)) continue;
        if (rect.width < 50 || rect.height < 50) continue;
        var area = rect.width * rect.height;
        if (area > bestArea) { bestArea = area; best = src; }
    }
    return best || '';
})()
""".trimIndent()

/**
 * Platform-specific WebView composable.
 * On desktop it renders a placeholder: initialUrl and state are ignored and no hooks are set, so
 * canGoBack stays false and currentUrl stays empty.
 */
@Composable
fun PlatformWebView(
    initialUrl: String,
    state: WebViewState,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // A centred notice fills the whole area in place of a page.
        Text(
            text = stringResource("desktop_webview_unavailable"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
