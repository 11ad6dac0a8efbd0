/*
 * Groups a list of books under a key and a title, with a sort position and a hasMore flag.
 */
package com.draroren.librarian.domain.model

data class DiscoveryShelf(
    val shelfKey: String,
    val title: String,
    val sortOrder: Int,
    val books: List<Book>,
    val hasMore: Boolean,
)
