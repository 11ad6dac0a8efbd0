/*
 * Maps a list index to the content type of the item there.
 */
package com.draroren.librarian.ui.screens.admin

class ContentTypeAtIndex<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
