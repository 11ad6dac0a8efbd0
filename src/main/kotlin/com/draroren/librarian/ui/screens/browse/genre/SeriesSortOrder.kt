/*
 * Sort orders for series lists, each pairing a label key, looked up anew on every displayName
 * read, with a fixed apiValue string.
 */
package com.draroren.librarian.ui.screens.browse.genre

import com.draroren.librarian.ui.util.getString

enum class SeriesSortOrder(private val labelKey: String, val apiValue: String) {
    ALPHA("browse_sort_name_asc", "alpha"),
    RECENT("browse_sort_recently_added", "recent"),
    LENGTH("browse_sort_series_length", "length"),
    RANDOM("browse_sort_random", "random");

    val displayName: String
        get() = getString(labelKey)
}
