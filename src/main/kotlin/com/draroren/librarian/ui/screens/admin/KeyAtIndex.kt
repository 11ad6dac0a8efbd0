/*
 * Maps a list index to the key computed for that item.
 */
package com.draroren.librarian.ui.screens.admin

class KeyAtIndex<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
