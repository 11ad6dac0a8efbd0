package com.draroren.librarian.ui.screens.statistics

/**
 * Default content type for list items: none.
 */
private object NoContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, giving all items the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
