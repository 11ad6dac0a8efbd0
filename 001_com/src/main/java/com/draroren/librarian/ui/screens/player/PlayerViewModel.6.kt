package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.seriesNumberNumeric

class PlayerViewModel : ViewModel(), PlayerCommandHandler {

    // Returns the single best book to represent each series, sorted by that series'
    // lowest book number, followed by standalone books not in any series.
    // Books whose title matches excludeTitle are excluded.
    // When two books share a title, the downloaded one is preferred.
    internal fun bestBookPerSeries(books: List<Book>, excludeTitle: String): List<Book> {
        // Titles are compared in lowercase, so the exclusion ignores case.
        val excluded = excludeTitle.lowercase()
        // Deduplicate: for books with the same title, prefer the downloaded one
        val deduped = books
            .filter { it.title.lowercase() != excluded }
            .groupBy { it.title.lowercase() }
            .mapValues { (_, dupes) -> dupes.maxByOrNull { if (it.isDownloaded) 1 else 0 } ?: dupes.first() }
            .values

        // A book is dropped if either its isFinished flag or its status marks it finished.
        val unfinished = deduped.filter { !it.isFinished && it.status != BookStatus.Finished }
        // Series names are matched case-insensitively. Books with no series collect under the null
        // key.
        val grouped    = unfinished.groupBy { it.series?.lowercase() }
        // A series with unfinished #2 and #3 is represented by #2.
        val seriesBest = grouped
            .filter { it.key != null }
            .mapNotNull { (_, seriesBooks) ->
                seriesBooks.minByOrNull { it.seriesNumberNumeric ?: Double.MAX_VALUE }
            }
            .sortedWith(compareBy(
                // Primary: sort by the earliest book position in the series (lowest number first).
                // Books with no series number sort to the end using Double.MAX_VALUE.
                { it.seriesNumberNumeric ?: Double.MAX_VALUE },
                // Tiebreaker: alphabetical by book title, so two series both starting at #1
                // still have a stable, reproducible order.
                { it.title.lowercase() },
            ))
        // Downloaded standalone books come first. The sort is stable, so books with the same
        // download state keep their input order.
        val standalone = (grouped[null] ?: emptyList()).sortedByDescending { it.isDownloaded }
        return seriesBest + standalone
    }

}
