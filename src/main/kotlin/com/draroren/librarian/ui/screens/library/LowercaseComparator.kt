/*
 * Orders strings by their lowercase forms, so "apple" sorts before "Banana".
 */
package com.draroren.librarian.ui.screens.library

import java.util.Comparator

internal class LowercaseComparator<T> : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        a.lowercase().compareTo(b.lowercase())
}
