package com.draroren.librarian.ui.screens.browse.favorites

/**
 * Maps an index to its item's content type; out-of-range indexes throw.
 */
class ItemContentTypeAccessor2(private val contentType: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any { override fun invoke(index: Int): Any = contentType(items[index]) }
