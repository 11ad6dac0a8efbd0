package com.draroren.librarian.ui.screens.debug

/** Default content type for list items: none. */
public object NoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
