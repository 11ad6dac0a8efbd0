/*
 * Holds two stored composable lambdas that render SeriesCard from the same sample SeriesDto with
 * no-op click and hide-toggle handlers. They differ only in isHidden, so the visible and hidden
 * states can be compared.
 */
package com.draroren.librarian.ui.components

import androidx.compose.runtime.Composable
import com.draroren.librarian.data.remote.dto.SeriesDto

internal val seriesCardPreview: @Composable () -> Unit = {
    SeriesCard(
        series = SeriesDto(
            id = 1,
            name = "The Stormlight Archive",
            bookCount = 4,
            installedCount = 4,
            authors = listOf("Brandon Sanderson"),
            isHidden = false
        ),
        onClick = {},
        onToggleHidden = {}
    )
}

/**
 * Same data as the sample above except isHidden is true, which gives the hidden-state rendering.
 */
internal val seriesCardHiddenPreview: @Composable () -> Unit = {
    SeriesCard(
        series = SeriesDto(
            id = 1,
            name = "The Stormlight Archive",
            bookCount = 4,
            installedCount = 4,
            authors = listOf("Brandon Sanderson"),
            isHidden = true
        ),
        onClick = {},
        onToggleHidden = {}
    )
}
