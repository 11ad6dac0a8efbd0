/*
 * Lists the series sort choices, each pairing a private label key, which becomes displayName, with
 * a public apiValue string.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.ui.util.getString

enum class SeriesSortOrder(
    private val labelKey: String,
    val apiValue: String
) {
    NAME_ASC("browse_sort_name_asc", "name_asc"),
    NAME_DESC("browse_sort_name_desc", "name_desc"),
    BOOK_COUNT_DESC("browse_sort_most_books", "book_count_desc"),
    BOOK_COUNT_ASC("browse_sort_fewest_books", "book_count_asc"),
    AUTHOR_NAME("browse_sort_by_author", "author_name");

    /**
     * Computed by getString on every access rather than stored, so each read looks the label up
     * again.
     */
    val displayName: String get() = getString(labelKey)
}
