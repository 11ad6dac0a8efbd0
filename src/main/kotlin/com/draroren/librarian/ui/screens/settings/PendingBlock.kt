package com.draroren.librarian.ui.screens.settings

/**
 * Transient draft state — the block we're *about* to create, targeting a
 * book, an author, a series or a tag.
 */
sealed interface PendingBlock {
    data class OfBook(val bookId: Int, val title: String) : PendingBlock
    /**
     * Author and series ids may be null, unlike OfBook; the name is always present.
     */
    data class OfAuthor(val authorId: Int?, val name: String) : PendingBlock
    data class OfSeries(val seriesId: Int?, val name: String) : PendingBlock
    data class OfTag(val tag: String) : PendingBlock
}
