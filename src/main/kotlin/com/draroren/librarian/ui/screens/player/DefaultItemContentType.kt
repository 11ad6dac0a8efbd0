/*
 * Supplies a null content type for every item, whatever it is.
 */
package com.draroren.librarian.ui.screens.player

private object DefaultItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
