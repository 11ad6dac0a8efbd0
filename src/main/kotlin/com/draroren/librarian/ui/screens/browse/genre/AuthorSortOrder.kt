/*
 * Lists the author sort choices, each tied to a text-resource key for its label.
 */
package com.draroren.librarian.ui.screens.browse.genre

import com.draroren.librarian.ui.util.getString

enum class AuthorSortOrder(private val labelKey: String) {
    NAME_ASC("browse_sort_name_asc"),
    NAME_DESC("browse_sort_name_desc"),
    BOOK_COUNT_DESC("browse_sort_most_books"),
    BOOK_COUNT_ASC("browse_sort_fewest_books");

    /**
     * A getter, so the label is looked up again on every read.
     */
    val displayName: String get() = getString(labelKey)
}
