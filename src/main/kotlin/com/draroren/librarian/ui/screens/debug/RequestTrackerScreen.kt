/*
 * Lists the requests from NetworkTracker.requests as cards under a URL filter field, and each card
 * navigates to a detail route. The flow is collected as state, so new requests appear as they are
 * tracked. The filter text is remembered locally and, together with the list, keys a cached
 * filtered result. The filter field sits above the list and does not scroll with it. A placeholder
 * replaces the list whenever the filtered result is empty.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.debug.NetworkTracker
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource

/** HTTP requests the app made in this run, newest first; a tap opens the request's details. */
@Composable
fun RequestTrackerScreen(navController: NavController) {
    val requests by NetworkTracker.requests.collectAsState()
    // An empty string means no filtering.
    var filter by remember { mutableStateOf("") }
    // A blank filter, including one made only of spaces, keeps everything. Any other filter is
    // matched as a case-insensitive substring of the URL, untrimmed: "API" matches "/api/books",
    // but "books " with a trailing space needs that space in the URL.
    val shown = remember(requests, filter) { requests.filter { filter.isBlank() || it.url.contains(filter, ignoreCase = true) } }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("request_tracker_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("request_tracker_back_cd"))
                    }
                },
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The clear icon appears for any non-empty text, including whitespace that filters
            // nothing.
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                label = { Text(stringResource("request_tracker_filter_label")) },
                singleLine = true,
                trailingIcon = {
                    if (filter.isNotEmpty()) IconButton(onClick = { filter = "" }) {
                        Icon(Icons.Default.Clear, contentDescription = stringResource("request_tracker_clear_filter_cd"))
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
            // The same placeholder covers both "nothing tracked yet" and "filter matched nothing".
            if (shown.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource("request_tracker_empty"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Cards are keyed by request id, and a tap navigates to the request_detail
                    // route with that id appended.
                    items(shown, key = { it.id }) { request ->
                        Card(Modifier.fillMaxWidth().clickable { navController.navigate("request_detail/${request.id}") }) {
                            Column(Modifier.padding(12.dp)) {
                                // The header shows method, status and duration. The duration and
                                // its " ms" suffix are omitted when the duration is null. A status
                                // of 400 or higher, such as 404, uses the error colour, and
                                // anything lower uses the primary colour.
                                Text(
                                    "${request.method}  ${request.statusCode}  ${request.durationMs?.let { "$it ms" } ?: ""}",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = if (request.statusCode >= 400) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.primary,
                                )
                                // Long URLs are cut to two lines in the list. The detail route
                                // shows them in full.
                                Text(request.url, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                            }
                        }
                    }
                }
            }
        }
    }
}
