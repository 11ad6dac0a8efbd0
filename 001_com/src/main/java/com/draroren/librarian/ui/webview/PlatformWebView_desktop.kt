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
 * This actual ignores initialUrl and state, and sets no hooks, so canGoBack stays false and
 * currentUrl stays empty.
 */
@Composable
actual fun PlatformWebView(
    initialUrl: String,
    state: WebViewState,
    modifier: Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // A centred notice fills the whole area in place of a page.
        Text(
            text = stringResource("desktop_webview_unavailable"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
