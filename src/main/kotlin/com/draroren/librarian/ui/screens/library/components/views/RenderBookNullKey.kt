package com.draroren.librarian.ui.screens.library.components.views

/** Returns null for every item. */
object RenderBookNullKey : (Any?) -> Nothing? {
    /**
     * Same as NullItemKey: null keys leave item identity to list position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
