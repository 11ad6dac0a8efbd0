package com.draroren.librarian.ui.screens.notes.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.LinkedCharacter
import com.draroren.librarian.ui.util.stringResource

/**
 * Dialog for adding or editing a character: name, summary, bullet points (one per line), public
 * flag, series scope when the book has a series, and links to the other characters. Saving needs
 * a non-blank name; a character with id -1 counts as new.
 */
@Composable
fun CharacterEditorDialog(
    character: BookCharacter?,
    hasSeries: Boolean,
    allCharacters: List<BookCharacter>,
    onSave: (
        name: String,
        summary: String,
        isPublic: Boolean,
        scopeToSeries: Boolean,
        colorTag: String?,
        bulletPoints: List<String>,
        linkedCharacters: List<LinkedCharacter>,
    ) -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    var name by remember(character) { mutableStateOf(character?.name.orEmpty()) }
    var summary by remember(character) { mutableStateOf(character?.summary.orEmpty()) }
    var bullets by remember(character) { mutableStateOf(character?.bulletPoints.orEmpty().joinToString("\n")) }
    var isPublic by remember(character) { mutableStateOf(character?.isPublic ?: false) }
    var scopeToSeries by remember(character) { mutableStateOf(character?.seriesId != null) }
    var links by remember(character) { mutableStateOf(character?.linkedCharacters.orEmpty()) }
    val others = allCharacters.filter { it.id != character?.id }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource("character_editor_add_character_label")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(stringResource("character_editor_name_label")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = summary, onValueChange = { summary = it }, label = { Text(stringResource("character_editor_summary_label")) }, minLines = 2, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = bullets, onValueChange = { bullets = it }, label = { Text(stringResource("character_editor_notes_label")) }, minLines = 3, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = isPublic, onCheckedChange = { isPublic = it })
                    Text(stringResource("note_editor_make_public"))
                }
                if (hasSeries) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = scopeToSeries, onCheckedChange = { scopeToSeries = it })
                        Text("Series")
                    }
                }
                others.forEach { other ->
                    val linked = links.any { it.characterId == other.id }
                    FilterChip(
                        selected = linked,
                        onClick = {
                            links = if (linked) links.filterNot { it.characterId == other.id } else links + LinkedCharacter(other.id)
                        },
                        label = { Text(other.name) },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        name.trim(),
                        summary.trim(),
                        isPublic,
                        scopeToSeries,
                        character?.colorTag,
                        bullets.lines().map { it.trim() }.filter { it.isNotEmpty() },
                        links,
                    )
                },
                enabled = name.isNotBlank(),
            ) { Text(stringResource("ok")) }
        },
        dismissButton = {
            Row {
                onDelete?.let { delete ->
                    TextButton(onClick = { delete(); onDismiss() }) { Text(stringResource("note_editor_delete")) }
                }
                TextButton(onClick = onDismiss) { Text(stringResource("cancel")) }
            }
        },
    )
}
