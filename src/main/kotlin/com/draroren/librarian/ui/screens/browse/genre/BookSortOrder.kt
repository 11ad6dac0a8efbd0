/*
 * Lists the book sort choices, each with a label key and a separate apiValue string.
 */
package com.draroren.librarian.ui.screens.browse.genre

import com.draroren.librarian.ui.util.getString

enum class BookSortOrder(private val labelKey: String, val apiValue: String) {
    RECENT("browse_sort_recently_added", "recent"),
    ALPHA("browse_sort_title_asc", "alpha"),
    RANDOM("browse_sort_random", "random");

    /**
     * Looked up again from labelKey on every read.
     */
    val displayName: String get() = getString(labelKey)
}
