/*
 * Groups tag strings by their exact value, so eachCount() on it counts each tag's occurrences.
 */
package com.draroren.librarian.ui.screens.browse.author

import kotlin.collections.Grouping

internal class SeriesTagGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
