package com.draroren.librarian.ui.screens.browse.author

/**
 * Resolves content types for items in the author list.
 */
internal class AuthorListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must fall within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
