/*
 * Holds fixed sample data for component previews: one Book with filled-in metadata but empty
 * content and cover paths, and a SearchResult that wraps that same book with a high relevance
 * score, a queued download status and three matched fields. Both values are private, so only this
 * file can use them.
 */
package com.draroren.librarian.ui.preview

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.model.SearchResult

// ============================================================================
// Sample data for component previews
// ============================================================================
private val sampleBook = Book(
    id = 1,
    title = "The Name of the Wind",
    author = "Patrick Rothfuss",
    narrator = "Rupert Degas",
    series = "The Kingkiller Chronicle",
    seriesNumber = "1",
    genres = listOf("Fantasy", "Adventure"),
    description = "A legendary tale of magic, music, and adventure.",
    rating = 4.8f,
    publishedYear = 2007,
    contentPath = "",
    localCoverPath = "",
    duration = 320000,
    dateAdded = "2024-01-15"
)

private val sampleSearchResult = SearchResult(
    book = sampleBook,
    relevanceScore = 0.95f,
    downloadStatus = DownloadStatus.QUEUED,
    matchedFields = listOf("title", "author", "genre")
)
