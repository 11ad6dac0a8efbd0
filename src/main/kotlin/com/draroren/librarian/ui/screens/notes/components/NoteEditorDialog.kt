/*
 * Shows a dialog for adding or editing a book note: free text, an optional color tag, an optional
 * playback position and a public flag. The form fields are held in local Compose state keyed on
 * `editingNote`, so they are re-seeded whenever a different note is passed in. Save is enabled
 * only for non-blank text; it hands the trimmed text, the public flag, the chosen position and the
 * color tag to `onSave`. Delete first swaps the editor for a confirmation dialog, and
 * `noteTagToColor` maps a stored tag to a light or dark fill for display.
 */
package com.draroren.librarian.ui.screens.notes.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.ui.util.formatDuration
import com.draroren.librarian.ui.util.stringResource

/**
 * The tag strings are the values stored as a note's `colorTag`, and a null tag means no color. The
 * swatch row draws entries in this list's order, so adding an entry here adds a swatch, and
 * `noteColorOptionsDark` should carry the same tags.
 */
val noteColorOptions: List<Pair<String?, Color>> = listOf(
    null      to Color.Transparent,
    "yellow"  to Color(0xFFFFEB9C),
    "green"   to Color(0xFFB7E4C7),
    "blue"    to Color(0xFFBDE0FE),
    "pink"    to Color(0xFFFFAFCC),
    "purple"  to Color(0xFFD8B4FE),
    "orange"  to Color(0xFFFFD8A8),
)

// Muted dark-mode variants of the swatch colors.
private val noteColorOptionsDark: List<Pair<String?, Color>> = listOf(
    null      to Color.Transparent,
    "yellow"  to Color(0xFF5C4E1A),
    "green"   to Color(0xFF2C4A35),
    "blue"    to Color(0xFF2A425A),
    "pink"    to Color(0xFF5C3247),
    "purple"  to Color(0xFF453361),
    "orange"  to Color(0xFF5C4020),
)

@Composable
fun noteTagToColor(tag: String?): Color {
    // Dark mode is inferred from the theme's surface luminance rather than a system setting, so it
    // follows whatever color scheme the app applies. A surface luminance below 0.5 selects the
    // muted palette.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val palette = if (isDark) noteColorOptionsDark else noteColorOptions
    // Null or an unknown tag falls back to Transparent; null would also match the first entry,
    // which is Transparent anyway. For example, "green" under a dark surface resolves to the dark
    // green entry, and "red" resolves to Transparent.
    return palette.firstOrNull { it.first == tag }?.second ?: Color.Transparent
}

@Composable
fun NoteEditorDialog(
    editingNote: BookNote?,
    onSave: (content: String, isPublic: Boolean, positionMs: Long?, colorTag: String?) -> Unit,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
    currentPositionMs: Long? = null,
) {
    // Each field is keyed on `editingNote`, so opening the dialog for another note resets it. A
    // null note starts empty, private and uncolored.
    var content             by remember(editingNote) { mutableStateOf(editingNote?.content            ?: "") }
    var isPublic            by remember(editingNote) { mutableStateOf(editingNote?.isPublic           ?: false) }
    var selectedColor       by remember(editingNote) { mutableStateOf(editingNote?.colorTag) }
    // The checkbox starts ticked only when the passed note already carries a position. For a
    // brand-new note it starts unticked, so attaching the current position is opt-in.
    var attachPosition      by remember(editingNote) {
        mutableStateOf(editingNote?.positionMs != null)
    }
    // Unlike the fields above, this flag is not keyed on `editingNote`.
    var showDeleteConfirm   by remember { mutableStateOf(false) }

    // A note whose id is -1 is treated as a new draft. Its content, color and flag still prefill
    // the fields, but it gets the add title, the attach-position checkbox and no delete button.
    val isEditing = editingNote != null && editingNote.id != -1
    val editingPos = editingNote?.positionMs

    // This is the position passed to `onSave`. An existing note always keeps its stored position,
    // and the checkbox is not shown for it. A new note gets `currentPositionMs` only when the box
    // is ticked. Example: a new note with the box ticked at 305000 ms saves 305000. An edited note
    // stored at 120000 saves 120000 whatever the current playback position is.
    val effectivePositionMs = when {
        isEditing            -> editingPos
        attachPosition       -> currentPositionMs
        else                 -> null
    }

    // While confirming, only the confirmation dialog is composed. The remembered fields live above
    // this branch, so Cancel returns to the editor with unsaved edits intact. Confirm calls
    // `onDelete` and then `onDismiss`, closing both dialogs.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text(stringResource("note_delete_confirm_title")) },
            text  = { Text(stringResource("note_delete_confirm_msg")) },
            confirmButton = {
                TextButton(
                    onClick = { onDelete?.invoke(); onDismiss() },
                    colors  = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource("note_editor_delete")) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text(stringResource("cancel")) }
            },
        )
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The title follows `isEditing`, not simply whether a note was passed, so a -1
                // draft reads as an add.
                Text(if (isEditing) stringResource("note_editor_edit_title") else stringResource("note_editor_add_title"))
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = stringResource("cancel"))
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 200.dp),
                    placeholder = { Text(stringResource("note_editor_placeholder")) },
                    minLines = 6,
                )

                // Color picker: horizontal row of circular swatches
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Swatches always use the light palette, even in dark themes. The no-color
                    // swatch is painted `surfaceVariant` so it stays visible instead of being
                    // transparent.
                    noteColorOptions.forEach { (tag, color) ->
                        val swatchColor = if (tag == null) MaterialTheme.colorScheme.surfaceVariant else color
                        // Selection is matched by tag string. A stored tag missing from the list
                        // leaves no swatch highlighted, though Save still returns that tag until
                        // another swatch is tapped.
                        val isSelected = selectedColor == tag
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(swatchColor)
                                .then(
                                    if (isSelected)
                                        Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                                    else
                                        Modifier.border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), CircleShape)
                                )
                                .clickable { selectedColor = tag },
                        )
                    }
                }

                // Position attachment: only for new notes when position is known
                if (!isEditing && currentPositionMs != null) {
                    // The checkbox appears only for a new note whose playback position is known.
                    // Its label shows `currentPositionMs` at the moment of composition.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = attachPosition,
                            onCheckedChange = { attachPosition = it },
                        )
                        Text(
                            text = stringResource("note_editor_attach_pos_fmt", formatDuration(currentPositionMs)),
                            modifier = Modifier.padding(start = 4.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else if (isEditing && editingPos != null) {
                    // An existing note shows its stored position as read-only text. An existing
                    // note without a position shows neither row.
                    Text(
                        text = stringResource("note_editor_at_pos_fmt", formatDuration(editingPos)),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // The public flag is passed straight to `onSave`, and this dialog applies no other
                // rule to it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = isPublic,
                        onCheckedChange = { isPublic = it },
                    )
                    Text(
                        text = stringResource("note_editor_make_public"),
                        modifier = Modifier.padding(start = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (content.isNotBlank()) onSave(content.trim(), isPublic, effectivePositionMs, selectedColor)
                },
                enabled = content.isNotBlank(),
            ) { Text(stringResource("save")) }
        },
        dismissButton = {
            Row {
                // Delete needs both an existing note and a callback, so a caller can hide deletion
                // by passing no `onDelete`.
                if (isEditing && onDelete != null) {
                    TextButton(
                        onClick = { showDeleteConfirm = true },
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text(stringResource("note_editor_delete")) }
                }
                // Cancel, the close icon and an outside tap all go to `onDismiss` without saving.
                TextButton(onClick = onDismiss) { Text(stringResource("cancel")) }
            }
        },
    )
}

/**
 * The preview covers the plain add case, where no position is known, so neither position row
 * appears.
 */
@Preview @Composable private fun NoteEditorDialogAddPreview() {
    NoteEditorDialog(editingNote = null, onSave = { _, _, _, _ -> }, onDismiss = {})
}

@Preview @Composable private fun NoteEditorDialogWithPositionPreview() {
    // Passing a current position makes the attach-position checkbox appear for a new note.
    NoteEditorDialog(editingNote = null, onSave = { _, _, _, _ -> }, onDismiss = {}, currentPositionMs = 305_000L)
}

/**
 * An id other than -1 plus an `onDelete` shows the edit title, the stored-position label, the
 * yellow swatch selected and the delete button.
 */
@Preview @Composable private fun NoteEditorDialogEditPreview() {
    NoteEditorDialog(
        editingNote = BookNote(id = 1, stringId = "x", bookId = 1,
            content = "A powerful scene.", isPublic = false, positionMs = 120_000L, colorTag = "yellow",
            createdAt = 0L, updatedAt = 0L),
        onSave = { _, _, _, _ -> }, onDismiss = {}, onDelete = {},
    )
}
