/*
 * Suspends while it hands one book's edited title, people, series, description and genres to the
 * pending-contributions manager.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.model.Book

private suspend fun submitBookContribution(
    manager: PendingContributionsManager,
    book: Book,
    title: String,
    author: String,
    narrator: String,
    series: String,
    seriesNumber: String,
    description: String,
    genres: List<String>,
) {
    // The arguments are positional. Several are Strings next to each other, so if two are swapped
    // the code still compiles but sends the wrong fields.
    manager.submitContribution(
        book,
        title,
        author,
        narrator,
        series,
        seriesNumber,
        description,
        genres,
    )
}
