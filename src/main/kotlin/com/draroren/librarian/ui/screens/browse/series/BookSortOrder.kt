/*
 * Sort choices for a series' book list, each holding a string key that becomes its display label.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.ui.util.getString

enum class BookSortOrder(private val labelKey: String) {
    SERIES_NUMBER("browse_sort_series_order"),
    TITLE_ASC("browse_sort_title_asc"),
    TITLE_DESC("browse_sort_title_desc"),
    YEAR_DESC("browse_sort_newest_first"),
    YEAR_ASC("browse_sort_oldest_first"),
    ;

    /**
     * Resolved through getString on every read, not cached.
     */
    val displayName: String get() = getString(labelKey)
}
