/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.draroren.librarian.ui.screens.skins

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
