/*
 * Supplies the notes panel's search and clear icons, close button label and description as
 * top-level composable lambdas, each created once and reused, with text read through
 * stringResource keys.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.util.stringResource

internal val notesSearchIcon = @Composable {
    Icon(Icons.Default.Search, stringResource("notes_search_cd"), Modifier.size(38.dp))
}

internal val notesClearIcon = @Composable {
    Icon(Icons.Default.Delete, stringResource("notes_clear_cd"), Modifier.size(14.dp))
}

/**
 * RowScope receiver lets the close label fill a row content slot, such as a Material 3 button's.
 */
internal val notesCloseButton: @Composable RowScope.() -> Unit = {
    Text(stringResource("notes_close"))
}

internal val notesPanelDescription = @Composable {
    Text(stringResource("notes_panel_description"))
}
