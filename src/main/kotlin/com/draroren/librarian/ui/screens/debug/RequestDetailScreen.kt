/*
 * Looks up one request by id in NetworkTracker.requests and renders it as a single monospace text
 * block. The copy action puts that same block on the clipboard. The lookup runs on every emission
 * of the tracked list, and it falls back to a not-found string when no request has the id. A JSON
 * action appears only when a response body exists, and it opens a dialog that formats that body.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.debug.NetworkTracker
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.JsonViewerDialogContent
import com.draroren.librarian.ui.components.formatJsonLines
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.rememberCopyToClipboard
import com.draroren.librarian.ui.util.stringResource

/** Headers and bodies of one tracked request; the copy action puts the whole text on the clipboard. */
@Composable
fun RequestDetailScreen(navController: NavController, requestId: Long) {
    val requests by NetworkTracker.requests.collectAsState()
    // This is null when no tracked request carries this id. Both the text and the actions handle
    // that case.
    val request = requests.firstOrNull { it.id == requestId }
    val copyToClipboard = rememberCopyToClipboard()
    var showJson by remember { mutableStateOf(false) }
    // The text is laid out as: method and URL; then status, duration and timestamp; a blank line;
    // the request headers; the request body; a blank line; the response headers; the response
    // body. For example, "GET /books" is followed by "200  35 ms  …".
    val text = request?.let { r ->
        buildString {
            appendLine("${r.method} ${r.url}")
            // A null duration prints as "-", which gives "-  ms" in that line.
            appendLine("${r.statusCode}  ${r.durationMs ?: "-"} ms  ${r.timestamp}")
            appendLine()
            r.requestHeaders.forEach { (k, v) -> appendLine("$k: $v") }
            // The blank separator is written only together with a body, so a request without a
            // body goes straight from its headers to the next blank line.
            r.requestBody?.let { appendLine(); appendLine(it) }
            appendLine()
            r.responseHeaders.forEach { (k, v) -> appendLine("$k: $v") }
            r.responseBody?.let { appendLine(); appendLine(it) }
        }
    } ?: stringResource("request_detail_not_found")

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("request_detail_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    if (request?.responseBody != null) {
                        IconButton(onClick = { showJson = true }) {
                            Icon(Icons.Default.DataObject, contentDescription = stringResource("request_detail_view_json"))
                        }
                    }
                    IconButton(onClick = { copyToClipboard(text) }) {
                        Icon(Icons.Default.ContentCopy, contentDescription = stringResource("copy"))
                    }
                },
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All of the content is one Text inside a scrolling Column. The inner 16dp padding
            // comes after verticalScroll, so it scrolls along with the text, while the scaffold
            // padding stays fixed.
            Text(text, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        }
    }
    // The response body in the JSON viewer, pretty-printed and coloured.
    val body = request?.responseBody
    // The dialog is composed after the scaffold, and only while the flag is set and a response
    // body exists.
    if (showJson && body != null) {
        // The request URL is used as the dialog's file name. loadFailed is false because the body
        // is already in memory. The body is re-formatted on each recomposition while the dialog is
        // open.
        JsonViewerDialogContent(fileName = request.url, lines = formatJsonLines(body), loadFailed = false, onDismiss = { showJson = false })
    }
}
