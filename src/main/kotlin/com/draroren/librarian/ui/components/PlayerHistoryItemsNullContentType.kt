package com.draroren.librarian.ui.components

// Default content type for list items: every item maps to null.
object PlayerHistoryItemsNullContentType : (Any?) -> Any? {
    /**
     * Being an object, the same instance is reused on every call site.
     */
    override fun invoke(it: Any?): Any? = null
}
