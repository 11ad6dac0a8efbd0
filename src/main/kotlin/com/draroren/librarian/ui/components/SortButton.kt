/*
 * Provides three icon buttons that each open a dropdown menu. The first lists generic sort options
 * and puts a check mark on the current one. The second adds filter items below those sort options,
 * and the third shows filter items only. Each button keeps its own remembered open flag: tapping
 * the icon sets it to true, and dismissing the menu, choosing a sort option or tapping a filter
 * sets it to false. Choices travel up through callbacks, so the caller owns the selected sort and
 * filter state and must pass the new values back for the check mark and filter rows to change.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.draroren.librarian.ui.screens.browse.BrowseFilterDropdownItems
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState
import com.draroren.librarian.ui.util.stringResource

/** Width for filter dropdowns. */
private val FILTER_DROPDOWN_WIDTH = 320.dp

/**
 * Options appear in list order, and the check mark goes on every option equal to currentSort by
 * ==. If the list holds duplicates, several rows are checked; if currentSort is not in the list,
 * no row is checked.
 */
@Composable
fun <T> SortButton(
    currentSort: T,
    options: List<T>,
    displayName: (T) -> String,
    onSortSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open flag is remembered, so it survives recomposition but starts out false again
    // whenever the button re-enters composition.
    var showDropdown by remember { mutableStateOf(false) }
    IconButton(
        onClick = { showDropdown = true },
        modifier = modifier,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = stringResource("genre_sort_cd"),
        )
        DropdownMenu(
            expanded = showDropdown,
            onDismissRequest = { showDropdown = false },
        ) {
            for (option in options) {
                // Keyed on both the callback and the option, so each row reuses its click lambda
                // across recompositions until one of them changes. The lambda reports the choice
                // and then closes the menu.
                val onOptionClick = remember(onSortSelected, option) {
                    {
                        onSortSelected(option)
                        showDropdown = false
                    }
                }
                DropdownMenuItem(
                    text = { Text(displayName(option)) },
                    onClick = onOptionClick,
                    leadingIcon = if (option == currentSort) {
                        {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/**
 * Builds the same sort rows as SortButton and then, in the same menu, the filter rows from
 * BrowseFilterDropdownItems. The two groups share one open flag and one menu fixed at
 * FILTER_DROPDOWN_WIDTH.
 */
@Composable
fun <T> SortButtonWithFilters(
    currentSort: T,
    options: List<T>,
    displayName: (T) -> String,
    onSortSelected: (T) -> Unit,
    filterOptions: List<BrowseFilterOption>,
    filterState: BrowseFilterState,
    onCycleFilter: (BrowseFilterOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    var showDropdown by remember { mutableStateOf(false) }
    IconButton(
        onClick = { showDropdown = true },
        modifier = modifier,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = stringResource("genre_sort_cd"),
        )
        // A fixed width is set here and in FilterButton but not in SortButton, whose menu keeps
        // its default sizing.
        DropdownMenu(
            expanded = showDropdown,
            onDismissRequest = { showDropdown = false },
            modifier = Modifier.width(FILTER_DROPDOWN_WIDTH),
        ) {
            for (option in options) {
                val onOptionClick = remember(onSortSelected, option) {
                    {
                        onSortSelected(option)
                        showDropdown = false
                    }
                }
                DropdownMenuItem(
                    text = { Text(displayName(option)) },
                    onClick = onOptionClick,
                    leadingIcon = if (option == currentSort) {
                        {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    } else {
                        null
                    },
                )
            }

            // Wrapping the caller's callback makes any filter tap also close the menu. The key is
            // only onCycleFilter, because the showDropdown state this lambda writes stays the same
            // object for the composable's lifetime.
            val onCycleFilterWrapped = remember(onCycleFilter) {
                { option: BrowseFilterOption ->
                    onCycleFilter(option)
                    // Close dropdown on tap, like sort selection does.
                    showDropdown = false
                }
            }
            BrowseFilterDropdownItems(
                filterOptions = filterOptions,
                filterState = filterState,
                onCycleFilter = onCycleFilterWrapped,
            )
        }
    }
}

/**
 * Standalone filter button without sort options.
 */
@Composable
fun FilterButton(
    tags: List<BrowseFilterOption>,
    activeFilters: BrowseFilterState,
    onCycleFilter: (BrowseFilterOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    var showDropdown by remember { mutableStateOf(false) }
    IconButton(
        onClick = { showDropdown = true },
        modifier = modifier,
    ) {
        // Shows the same sort icon as the other buttons but reads its content description from the
        // "browse_filters_label" string key.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = stringResource("browse_filters_label"),
        )
        DropdownMenu(
            expanded = showDropdown,
            onDismissRequest = { showDropdown = false },
            modifier = Modifier.width(FILTER_DROPDOWN_WIDTH),
        ) {
            val onCycleFilterWrapped = remember(onCycleFilter) {
                { option: BrowseFilterOption ->
                    onCycleFilter(option)
                    // Close on tap.
                    showDropdown = false
                }
            }
            // The tags and activeFilters are passed through unchanged as the filter options and
            // their state; only the callback is wrapped.
            BrowseFilterDropdownItems(
                filterOptions = tags,
                filterState = activeFilters,
                onCycleFilter = onCycleFilterWrapped,
            )
        }
    }
}

/**
 * The preview keeps the selection in local state, so choosing an option in the preview moves the
 * check mark. The first entry, "Title", starts out selected.
 */
@Preview
@Composable
private fun SortButtonPreview() {
    MaterialTheme {
        Row {
            var currentSort by remember { mutableStateOf("Title") }
            SortButton(
                currentSort = currentSort,
                options = listOf("Title", "Author", "Narrator", "Duration", "Oldest", "Newest", "Random"),
                displayName = { it },
                onSortSelected = { currentSort = it },
            )
        }
    }
}
