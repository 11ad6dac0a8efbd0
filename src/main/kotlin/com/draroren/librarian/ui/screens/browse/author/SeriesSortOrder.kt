/*
 * Lists the sort choices for an author's series; each entry holds a string key that displayName
 * resolves through getString every time it is read.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.ui.util.getString

enum class SeriesSortOrder(private val labelKey: String) {
    NAME_ASC("browse_sort_name_asc"),
    NAME_DESC("browse_sort_name_desc"),
    BOOK_COUNT_DESC("browse_sort_most_books"),
    BOOK_COUNT_ASC("browse_sort_fewest_books"),

    /** Newest first. */
    YEAR_DESC("browse_sort_newest_first"),

    /** Oldest first. */
    YEAR_ASC("browse_sort_oldest_first");

    val displayName: String get() = getString(labelKey)
}
