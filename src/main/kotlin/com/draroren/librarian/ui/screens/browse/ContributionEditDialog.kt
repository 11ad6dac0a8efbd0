/*
 * Shows an alert dialog whose title, author, narrator and description fields start from a Book's
 * values. The typed text is held in local state and passed to onSave only when the submit button
 * is pressed. Submitting is possible only while the title has non-blank text. The id sent is apiId
 * when present, otherwise the local id.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.Book

private typealias EditLambdas = ComposableSingletonsContributionEditDialogKt

/**
 * Suggests corrected metadata for a catalog book. [onSave] gets the book id, the edited title,
 * author, narrator and description, the unchanged cover URL and no tag ids.
 */
@Composable
fun ContributionEditDialog(
    book: Book,
    onDismiss: () -> Unit,
    onSave: (
        bookId: Int,
        title: String,
        author: String?,
        narrator: String?,
        description: String?,
        coverUrl: String?,
        tagIds: List<Int>,
    ) -> Unit,
) {
    // Keyed on book.id, so passing a different book resets every field to that book's values.
    // Recomposing with the same id keeps the user's edits, even if other Book fields change.
    var title by remember(book.id) { mutableStateOf(book.title) }
    // A null author starts as an empty field. On save, a blank field is sent as null, so clearing
    // it sends null rather than "". A non-blank value is sent untrimmed, for example " Ann " stays
    // " Ann ".
    var author by remember(book.id) { mutableStateOf(book.author.orEmpty()) }
    var narrator by remember(book.id) { mutableStateOf(book.narrator.orEmpty()) }
    var description by remember(book.id) { mutableStateOf(book.description.orEmpty()) }
    // coverUrl is read with ifBlank and no safe call, so it is non-null here. Only a blank URL
    // turns into null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = EditLambdas.dialogTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title is trimmed before saving, so "  Dune " is sent as "Dune". A title of
                // only spaces disables the submit button.
                OutlinedTextField(value = title, onValueChange = { title = it }, label = EditLambdas.titleLabelText, singleLine = true)
                OutlinedTextField(value = author, onValueChange = { author = it }, label = { Text("Author") }, singleLine = true)
                OutlinedTextField(value = narrator, onValueChange = { narrator = it }, label = { Text("Narrator") }, singleLine = true)
                // Unlike the other fields this one is not singleLine, so the description can wrap
                // and hold several lines.
                OutlinedTextField(value = description, onValueChange = { description = it }, label = EditLambdas.descriptionLabelText)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        book.apiId ?: book.id,
                        title.trim(),
                        author.ifBlank { null },
                        narrator.ifBlank { null },
                        description.ifBlank { null },
                        book.coverUrl.ifBlank { null },
                        emptyList(),
                    )
                },
                enabled = title.isNotBlank(),
                content = EditLambdas.submitText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = EditLambdas.cancelText) },
    )
}
