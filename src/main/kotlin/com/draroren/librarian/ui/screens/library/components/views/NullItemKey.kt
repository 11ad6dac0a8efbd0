package com.draroren.librarian.ui.screens.library.components.views

/** Returns null for every item. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to position-based item keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
