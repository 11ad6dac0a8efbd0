/*
 * A key function that ignores its argument and returns null for each item.
 */
package com.draroren.librarian.ui.components

object ManagerItemsDefaultKey : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? {
    return null
  }
}
