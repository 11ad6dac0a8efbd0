/*
 * Stores two composable lambdas that render the series cover grid card and list item with fixed
 * sample text and empty click handlers.
 */
package com.draroren.librarian.ui.components

import androidx.compose.runtime.Composable

/**
 * JvmField exposes the lambda as a plain static field with no getter.
 */
@JvmField
internal val seriesCoverGridCardPreview: @Composable () -> Unit = {
    SeriesCoverGridCard(
        title = "The Stormlight Archive",
        subtitle = "4 books",
        coverUrls = listOf(
            "https://example.com/1.jpg",
            "https://example.com/2.jpg",
            "https://example.com/3.jpg"
        ),
        onClick = {},
        authors = "Brandon Sanderson"
    )
}

/**
 * An empty cover list renders the list item with no cover URLs, unlike the grid sample's three.
 */
@JvmField
internal val seriesCoverListItemPreview: @Composable () -> Unit = {
    SeriesCoverListItem(
        title = "The Stormlight Archive",
        subtitle = "4 books",
        coverUrls = emptyList(),
        onClick = {},
        authors = "Brandon Sanderson"
    )
}
