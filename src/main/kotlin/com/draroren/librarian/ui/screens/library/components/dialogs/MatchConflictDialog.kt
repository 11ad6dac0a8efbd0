/*
 * Builds the list of differing fields once per book and candidate, keeps the per-field choices in
 * a state map, and on Apply builds a copy of the book with each field taken from the local or the
 * server side. The candidate's author and narrator lists are each compared as one comma-joined
 * string, and only its first series name counts.
 */
package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.BookMatchCandidate
import com.draroren.librarian.domain.model.Book

/**
 * Lists the fields where the local book and the catalog candidate differ; for each the user keeps
 * the local value or takes the server's. [onConfirm] gets the book with the chosen values.
 */
@Composable
fun MatchConflictDialog(
    existingBook: Book,
    matchCandidate: BookMatchCandidate,
    onConfirm: (Book) -> Unit,
    onCancel: () -> Unit,
) {
    // A field is listed only when the server value is non-blank and differs from the local one
    // ignoring case. Local author "frank herbert" and candidate ["Frank Herbert"] match and are
    // hidden, while a blank local narrator against ["A", "B"] is listed as "A, B".
    val fields = remember(existingBook, matchCandidate) {
        listOf(
            ConflictField("Title", existingBook.title, matchCandidate.title.orEmpty()),
            ConflictField("Author", existingBook.author.orEmpty(), matchCandidate.author?.joinToString(", ").orEmpty()),
            ConflictField("Narrator", existingBook.narrator.orEmpty(), matchCandidate.narrator?.joinToString(", ").orEmpty()),
            ConflictField("Series", existingBook.series.orEmpty(), matchCandidate.series?.firstOrNull()?.seriesName.orEmpty()),
        ).filter { it.serverValue.isNotBlank() && !it.serverValue.equals(it.localValue, ignoreCase = true) }
    }
    // Label -> true when the server value is taken.
    val useServer = remember(existingBook, matchCandidate) { mutableStateMapOf<String, Boolean>() }

    // On Apply, a field takes the server value only when its label maps to true. Absent labels
    // keep the local value, including fields filtered out above, which have no chips. The labels
    // "Title", "Author", "Narrator" and "Series" are matched as strings between the list and the
    // apply step, so they must stay identical in both places.
    AlertDialog(
        onDismissRequest = onCancel,
        title = ComposableSingletonsMatchConflictDialogKt.titleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                fields.forEach { field ->
                    Text(field.label, style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // With no entry in the map, the local chip counts as selected, so keeping
                        // local values is the default; a blank local value shows as a dash.
                        FilterChip(
                            selected = useServer[field.label] != true,
                            onClick = { useServer[field.label] = false },
                            label = { Text(field.localValue.ifBlank { "—" }) },
                        )
                        FilterChip(
                            selected = useServer[field.label] == true,
                            onClick = { useServer[field.label] = true },
                            label = { Text(field.serverValue) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    fun pick(label: String, local: String?, server: String): String? =
                        if (useServer[label] == true) server else local
                    val byLabel = fields.associateBy { it.label }
                    onConfirm(
                        existingBook.copy(
                            title = pick("Title", existingBook.title, byLabel["Title"]?.serverValue.orEmpty()) ?: existingBook.title,
                            author = pick("Author", existingBook.author, byLabel["Author"]?.serverValue.orEmpty()),
                            narrator = pick("Narrator", existingBook.narrator, byLabel["Narrator"]?.serverValue.orEmpty()),
                            series = pick("Series", existingBook.series, byLabel["Series"]?.serverValue.orEmpty()),
                        ),
                    )
                },
                content = ComposableSingletonsMatchConflictDialogKt.applyButtonText,
            )
        },
        dismissButton = {
            TextButton(onClick = onCancel, content = ComposableSingletonsMatchConflictDialogKt.cancelButtonText)
        },
    )
}
