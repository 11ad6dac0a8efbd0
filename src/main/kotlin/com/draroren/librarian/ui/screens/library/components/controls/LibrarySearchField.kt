/*
 * Binds a single-line outlined text field to a query owned by the caller: each edit goes out
 * through onQueryChange, and the field shows only what the caller passes back as query. A search
 * icon leads, and a clear button trails while the query is non-empty; what clearing does is left
 * to onClear.
 */
package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.draroren.librarian.ui.util.stringResource

/**
 * Single-line search field of the library; the clear button shows only while text is entered.
 */
@Composable
fun LibrarySearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so the field always spans the width it
    // is given.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(stringResource("browse_search_books_hint")) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                IconButton(onClick = onClear) {
                    Icon(Icons.Default.Clear, contentDescription = stringResource("notes_search_cd"))
                }
            }
        },
    )
}
