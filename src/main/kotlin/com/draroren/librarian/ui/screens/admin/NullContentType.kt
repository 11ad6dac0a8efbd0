/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.draroren.librarian.ui.screens.admin

object NullContentType : Function1<Any?, Nothing?> {
  public override fun invoke(value: Any?): Nothing? = null
}
