package com.draroren.librarian.ui.components

private class ItemKeyAt2(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any?> {
    /**
     * Maps a position to its item's key; an index outside items throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
