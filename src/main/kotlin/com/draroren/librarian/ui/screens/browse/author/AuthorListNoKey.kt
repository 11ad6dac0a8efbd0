package com.draroren.librarian.ui.screens.browse.author

/**
 * Per-item lambda that always returns null.
 */
internal object AuthorListNoKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item maps to null.
     */
    override fun invoke(ignored: Any?): Any? = null
}
