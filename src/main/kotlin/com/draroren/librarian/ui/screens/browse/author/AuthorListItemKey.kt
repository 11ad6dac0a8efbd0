package com.draroren.librarian.ui.screens.browse.author

/**
 * Resolves keys for items in the author list.
 */
internal class AuthorListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must fall within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
