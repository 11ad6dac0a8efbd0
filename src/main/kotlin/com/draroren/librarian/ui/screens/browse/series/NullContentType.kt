/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.draroren.librarian.ui.screens.browse.series

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
