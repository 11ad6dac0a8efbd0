package com.draroren.librarian.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.ui.util.stringResource

/**
 * Shared composable lambdas used by the element renderers.
 */
internal object ComposableSingletonsElementRenderers {
    /**
     * Placeholder text of the notes search field.
     */
    internal val notesSearchPlaceholder: @Composable () -> Unit = {
        Text(stringResource("notes_search_placeholder"))
    }

    /**
     * Search icon of the notes search field.
     */
    internal val notesSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * Icon for adding a new note.
     */
    internal val addNoteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = stringResource("note_editor_add_title"),
        )
    }
}
