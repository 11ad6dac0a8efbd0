/*
 * Renders a modal dialog that offers three ways to get a cover for one book: fetching it from the
 * server, opening a web search from a caller-supplied list of options, or downloading from a URL
 * the user types. The dialog's only state of its own is the typed URL. Loading status, the search
 * options and every action come from the caller, which does the work and decides when to hide the
 * dialog. A single isLoading flag shows the progress row, disables the OK button and makes the
 * server fetch item ignore clicks. Two previews render the dialog with and without the server
 * section.
 */
package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.cover.CoverSearchOption
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource

/**
 * Dialog for finding a book cover through multiple sources.
 * Provides options to search the web, fetch from API, or paste a URL.
 */
@Composable
fun FindCoverDialog(
    book: Book,
    isLoading: Boolean,
    searchOptions: List<CoverSearchOption>,
    hasApiId: Boolean,
    onFetchFromApi: () -> Unit,
    onDownloadFromUrl: (String) -> Unit,
    onBrowseWeb: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the raw text as typed, including surrounding spaces, and is trimmed only when checked
    // or confirmed. Because it is remembered, it survives recomposition but starts empty again
    // each time the dialog enters composition.
    var imageUrl by remember { mutableStateOf("") }

    // Dismissing by tapping outside or pressing back only calls onDismiss. The dialog stays on
    // screen until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource("find_cover_title"))
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = book.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // The author is copied into a local so that the isNullOrBlank check smart-casts it
                // to a non-null String for Text.
                val author = book.author
                // A null, empty or whitespace-only author hides the line entirely, so an author of
                // "  " shows nothing.
                if (!author.isNullOrBlank()) {
                    Text(
                        text = author,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))

                // --- Server Section ---
                if (hasApiId) {
                    Text(
                        text = stringResource("find_cover_from_server"),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    // Shown only when hasApiId is true, which the caller passes separately from
                    // book.apiId. While loading, the label switches to the fetching text and
                    // clicks are ignored, so repeated taps cannot call onFetchFromApi again.
                    LibraryContextMenuItem(
                        icon = Icons.Default.CloudDownload,
                        text = if (isLoading) {
                            stringResource("find_cover_fetching")
                        } else {
                            stringResource("find_cover_fetch_api")
                        },
                        onClick = { if (!isLoading) onFetchFromApi() }
                    )
                    HorizontalDivider()
                }

                // --- Web Section ---
                Text(
                    text = stringResource("find_cover_search_web"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource("find_cover_search_web_desc"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Adds one row per option, in list order. An empty list leaves only the heading
                // and description. A click hands the option's url to onBrowseWeb and does not
                // check isLoading.
                searchOptions.forEach { option ->
                    LibraryContextMenuItem(
                        icon = Icons.Default.Search,
                        text = option.name,
                        onClick = { onBrowseWeb(option.url) }
                    )
                }

                HorizontalDivider()

                // --- Paste URL Section ---
                Text(
                    text = stringResource("find_cover_paste_url"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )

                // Every keystroke replaces imageUrl unchanged. Being singleLine, the field keeps
                // the URL on one line.
                OutlinedTextField(
                    value = imageUrl,
                    onValueChange = { imageUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource("find_cover_url_label")) },
                    placeholder = { Text(stringResource("find_cover_url_placeholder")) },
                    trailingIcon = {
                        Text(stringResource("find_cover_url_hint"))
                    },
                    singleLine = true
                )

                // The progress row appears whenever isLoading is true, whichever action started
                // the work, since one flag is shared by the fetch and download paths.
                if (isLoading) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = stringResource("skin_detail_downloading_progress"),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    imageUrl.trim().let { url ->
                        if (url.isNotBlank()) {
                            onDownloadFromUrl(url)
                        }
                    }
                },
                enabled = imageUrl.trim().isNotBlank() && !isLoading
            ) {
                // The button is enabled only when the trimmed URL is non-blank and nothing is
                // loading. An input of only spaces therefore keeps OK disabled.
                Text(stringResource("ok"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls the same onDismiss as an outside tap, so the caller cannot tell the
                // two apart.
                Text(stringResource("cancel"))
            }
        }
    )
}

/**
 * Previews the full layout with hasApiId true, so the server section is shown above the web and
 * URL sections.
 */
@Preview
@Composable
private fun FindCoverDialogPreview() {
    MaterialTheme {
        FindCoverDialog(
            book = Book(
                id = 1,
                title = "Pride and Prejudice",
                author = "Jane Austen",
                apiId = 123,
            ),
            isLoading = false,
            searchOptions = listOf(
                CoverSearchOption(
                    "Google Images",
                    "https://www.google.com/search?tbm=isch&q=Pride and Prejudice"
                ),
                CoverSearchOption(
                    "Open Library",
                    "https://openlibrary.org/search?q=Pride and Prejudice"
                )
            ),
            hasApiId = true,
            onFetchFromApi = {},
            onDownloadFromUrl = {},
            onBrowseWeb = {},
            onDismiss = {}
        )
    }
}

/**
 * Previews the dialog with hasApiId false, so the server heading, fetch item and its divider are
 * left out and the web section comes first.
 */
@Preview
@Composable
private fun FindCoverDialogNoApiPreview() {
    MaterialTheme {
        FindCoverDialog(
            book = Book(
                id = 2,
                title = "1984",
                author = "George Orwell",
                apiId = null,
            ),
            isLoading = false,
            searchOptions = listOf(
                CoverSearchOption("Google Images", "https://www.google.com/search?q=book+1984"),
                CoverSearchOption("Open Library", "https://openlibrary.org/search?q=book+1984")
            ),
            hasApiId = false,
            onFetchFromApi = {},
            onDownloadFromUrl = {},
            onBrowseWeb = {},
            onDismiss = {}
        )
    }
}
