/*
 * Maps an index to the key computed from items[index], which throws if index is out of range.
 */
package com.draroren.librarian.ui.components

class ManagerItemsKeyWrapper(
  private val key: (Any?) -> Any?,
  private val items: List<*>
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = key(items[index])
}
