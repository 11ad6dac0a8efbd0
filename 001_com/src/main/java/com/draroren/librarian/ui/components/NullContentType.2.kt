package com.draroren.librarian.ui.components

/**
 * Maps every item to null, so no item gets its own content type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
