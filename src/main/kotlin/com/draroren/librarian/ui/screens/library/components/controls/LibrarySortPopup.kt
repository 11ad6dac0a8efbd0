/*
 * Renders a dropdown menu for choosing how the library's books are ordered. It shows a header row
 * with a label and a button that flips the sort direction, then one item per sort option, with a
 * check mark on the current one. The popup keeps no state of its own: it displays the selection
 * and direction it is given and reports taps through the callbacks, so the caller must update
 * those values. Labels are looked up by string resource key.
 */
package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.screens.library.BookSort
import com.draroren.librarian.ui.screens.library.SortDirection
import com.draroren.librarian.ui.util.stringResource

@Composable
fun LibrarySortPopup(
    expanded: Boolean,
    onDismiss: () -> Unit,
    selectedSort: BookSort,
    sortDirection: SortDirection,
    onSortSelected: (BookSort) -> Unit,
    onToggleSortDirection: () -> Unit
) {
    // Visibility follows `expanded` alone. A tap outside calls `onDismiss`, and the caller must
    // set `expanded` to false for the menu to close.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource("library_sort_label"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            IconButton(
                onClick = onToggleSortDirection,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = if (sortDirection == SortDirection.ASCENDING) {
                        Icons.Default.ArrowUpward
                    } else {
                        Icons.Default.ArrowDownward
                    },
                    contentDescription = stringResource("library_sort_toggle_direction_cd"),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }

        HorizontalDivider()

        // FOLDER is left out, so it cannot be chosen here, and if `selectedSort` is FOLDER no item
        // gets the check. Items appear in enum declaration order. Picking one only calls
        // `onSortSelected`, so closing the menu is up to the caller.
        BookSort.entries.filter { it != BookSort.FOLDER }.forEach { sort ->
            DropdownMenuItem(
                text = { Text(getSortLabel(sort)) },
                onClick = { onSortSelected(sort) },
                leadingIcon = if (sort == selectedSort) {
                    { Icon(Icons.Default.Check, contentDescription = null) }
                } else {
                    null
                }
            )
        }
    }
}

/**
 * Maps a sort to its display label. The `when` covers every BookSort entry, so adding an entry
 * needs a new branch here.
 */
@Composable
private fun getSortLabel(sort: BookSort): String =
    when (sort) {
        BookSort.TITLE -> {
            stringResource("library_sort_by_title")
        }

        BookSort.AUTHOR -> {
            stringResource("library_sort_by_author")
        }

        BookSort.SERIES -> {
            stringResource("library_sort_by_series")
        }

        BookSort.DOWNLOAD_DATE -> {
            stringResource("library_sort_by_download_date")
        }

        BookSort.PROGRESS -> {
            stringResource("library_sort_by_progress")
        }

        // The popup's list filters FOLDER out, so it never asks for this label.
        BookSort.FOLDER -> {
            "Folder"
        }
    }
