package com.draroren.librarian.ui.screens.messages

private object NullContentType : (Any) -> Nothing? {
    /**
     * One shared instance that answers null for every item, whatever it is.
     */
    override fun invoke(item: Any): Nothing? = null
}
