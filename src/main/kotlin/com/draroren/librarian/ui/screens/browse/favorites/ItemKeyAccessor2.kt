package com.draroren.librarian.ui.screens.browse.favorites

/** Maps an item index to the key of the item at that index. */
class ItemKeyAccessor2(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
