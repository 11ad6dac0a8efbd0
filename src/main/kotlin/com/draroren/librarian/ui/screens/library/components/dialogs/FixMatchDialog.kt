/*
 * Shows one of two dialogs from a BookMatchUiState. In batch mode with the batch complete, it
 * shows a summary of matched against total with a Done button. Otherwise it shows a search form
 * seeded from the current book's title and author, a list of catalog candidates, and the actions.
 * The form keeps its own text and selection, sends searches up through onQueryChanged and reports
 * the chosen candidate's id to onAcceptMatch. All searching, applying and batch progress live in
 * the caller's state.
 */
package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.screens.library.matching.BookMatchUiState
import com.draroren.librarian.ui.screens.library.matching.MatchMode
import com.draroren.librarian.ui.util.stringResource

/**
 * Fix-match dialog: title and author of the book to search the catalog with, the candidates
 * found, and the actions to apply one, mark the book as unmatched, or skip it in a batch.
 * When a batch is complete only the summary and Done remain.
 */
@Composable
fun EnhancedMatchDialog(
    bookMatchState: BookMatchUiState,
    onCarouselIndexChanged: (Int) -> Unit,
    onCancel: () -> Unit,
    onClose: () -> Unit,
    onQueryChanged: (String) -> Unit,
    onDone: () -> Unit,
    onAcceptMatch: (Int) -> Unit = {},
    onNoMatch: () -> Unit = {},
    onSkip: () -> Unit = {},
) {
    val book = bookMatchState.currentBook
    val batch = bookMatchState.batchState
    // Example: 8 of 10 matched gives the done title and a summary with 8 and 10, while 10 of 10
    // uses batchCompleteTitleText instead. The early return skips the form and its remembered
    // state entirely.
    if (bookMatchState.mode == MatchMode.Batch && batch.isComplete) {
        AlertDialog(
            onDismissRequest = onClose,
            title = if (batch.matchedCount == batch.totalCount) ComposableSingletonsFixMatchDialogKt.batchCompleteTitleText
                else { { Text(stringResource("fix_match_batch_done_title")) } },
            text = { Text(stringResource("fix_match_batch_summary", batch.matchedCount, batch.totalCount)) },
            confirmButton = { TextButton(onClick = onDone, content = ComposableSingletonsFixMatchDialogKt.doneButtonText) },
        )
        return
    }
    // Keyed by the book id, so the fields refill from the next book when it changes but keep the
    // user's edits while it stays the same; with no book, both start empty.
    var title by remember(book?.id) { mutableStateOf(book?.title.orEmpty()) }
    var author by remember(book?.id) { mutableStateOf(book?.author.orEmpty()) }
    // The selection goes back to the first candidate whenever a new result list arrives.
    var selectedIndex by remember(bookMatchState.matchResults) { mutableIntStateOf(0) }

    // Tapping outside or pressing back calls onClose, while the Cancel button calls onCancel.
    // Apply sends the id of the candidate at selectedIndex. It is disabled when there is no such
    // candidate, for example with no results, and while a match is being applied.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(book?.title.orEmpty()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = ComposableSingletonsFixMatchDialogKt.titleLabelText,
                    trailingIcon = { IconButton(onClick = { title = "" }, content = ComposableSingletonsFixMatchDialogKt.clearTitleIcon) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = author,
                    onValueChange = { author = it },
                    label = ComposableSingletonsFixMatchDialogKt.authorLabelText,
                    trailingIcon = { IconButton(onClick = { author = "" }, content = ComposableSingletonsFixMatchDialogKt.clearAuthorIcon) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Non-blank parts are joined by one space: title "Dune" and author "Frank Herbert"
                // give "Dune Frank Herbert", a blank author gives "Dune", and both blank give an
                // empty query. The button is disabled during a search, so no second search starts
                // until the first is done.
                Button(
                    onClick = { onQueryChanged(listOf(title, author).filter { it.isNotBlank() }.joinToString(" ")) },
                    enabled = !bookMatchState.isSearching,
                    content = ComposableSingletonsFixMatchDialogKt.searchButtonContent,
                )
                bookMatchState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // One spinner covers both searching and applying.
                if (bookMatchState.isSearching || bookMatchState.isApplyingMatch) {
                    CircularProgressIndicator()
                }
                // The list is capped at 320 dp; longer lists scroll inside that height.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    itemsIndexed(bookMatchState.matchResults) { index, result ->
                        val candidate = result.candidate
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The highlight is tracked here, and the caller is also told
                                    // through onCarouselIndexChanged.
                                    selectedIndex = index
                                    onCarouselIndexChanged(index)
                                }
                                .padding(8.dp),
                        ) {
                            Text(
                                text = candidate.title.orEmpty(),
                                style = MaterialTheme.typography.titleSmall,
                                color = if (index == selectedIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            )
                            // Only present parts are joined with " · ": authors ["A", "B"], no
                            // series, year 1965 and confidence 92.7 give "A, B · 1965 · 92%".
                            // toInt drops the fraction rather than rounding.
                            Text(
                                text = listOfNotNull(
                                    candidate.author?.joinToString(", "),
                                    candidate.series?.firstOrNull()?.seriesName,
                                    candidate.year?.toString(),
                                    "${result.confidence.toInt()}%",
                                ).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            val candidate = bookMatchState.matchResults.getOrNull(selectedIndex)?.candidate
            TextButton(onClick = { candidate?.let { onAcceptMatch(it.id) } }, enabled = candidate != null && !bookMatchState.isApplyingMatch) {
                Text(stringResource("match_conflict_apply"))
            }
        },
        dismissButton = {
            Column {
                TextButton(onClick = onNoMatch, content = ComposableSingletonsFixMatchDialogKt.noMatchButtonText)
                // Skip exists only in batch mode.
                if (bookMatchState.mode == MatchMode.Batch) {
                    TextButton(onClick = onSkip, content = ComposableSingletonsFixMatchDialogKt.skipButtonContent)
                }
                TextButton(onClick = onCancel, content = ComposableSingletonsFixMatchDialogKt.cancelButtonText)
            }
        },
    )
}
