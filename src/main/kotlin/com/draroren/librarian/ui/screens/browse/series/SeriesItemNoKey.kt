/*
 * A function that ignores its argument and returns null for any item.
 */
package com.draroren.librarian.ui.screens.browse.series

private object SeriesItemNoKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
