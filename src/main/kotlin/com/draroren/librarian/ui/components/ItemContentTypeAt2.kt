package com.draroren.librarian.ui.components

private class ItemContentTypeAt2(private val contentType: (Any) -> Any?, private val items: List<Any>) : Function1<Int, Any?> {
    /**
     * Maps a position to its item's content type; an index outside items throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
