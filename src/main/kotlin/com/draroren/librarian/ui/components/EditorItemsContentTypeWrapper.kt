/*
 * Turns an item index into a content type by applying contentType to items[index], where index
 * must be in range.
 */
package com.draroren.librarian.ui.components

class EditorItemsContentTypeWrapper(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
