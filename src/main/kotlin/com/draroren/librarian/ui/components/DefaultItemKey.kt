package com.draroren.librarian.ui.components

/**
 * Default key function for list items - returns no key, so items are keyed by index.
 */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Never inspects the item, so null and non-null items get the same result.
     */
    override fun invoke(item: Any?): Any? = null
}
