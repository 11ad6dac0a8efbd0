/*
 * Lists the author sort choices. Each one pairs a string resource key, looked up by getString
 * whenever displayName is read, with apiValue, which is sent as the sort parameter.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.ui.util.getString

enum class AuthorSortOrder(private val labelKey: String, val apiValue: String) {
    NAME_ASC("browse_sort_name_asc", "name_asc"),
    NAME_DESC("browse_sort_name_desc", "name_desc"),
    BOOK_COUNT_DESC("browse_sort_most_books", "book_count_desc"),
    BOOK_COUNT_ASC("browse_sort_fewest_books", "book_count_asc");

    val displayName: String
        get() = getString(labelKey)
}
