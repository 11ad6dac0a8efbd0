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
    seriesPosition = 1,
    edition = "1",
    genres = listOf("Fantasy", "Adventure"),
    description = "A legendary tale of magic, music, and adventure.",
    downloadCount = 100500,
    rating = 4.8f,
    year = 2007,
    filePath = "",
    coverPath = "",
    duration = 320000000L,
    addedDate = "2024-01-15"
)

/**
 * Built on sampleBook so result previews match the book previews; QUEUED and three match reasons
 * give every field non-empty data.
 */
private val sampleSearchResult = SearchResult(
    book = sampleBook,
    score = 0.95f,
    downloadStatus = DownloadStatus.QUEUED,
    matchReasons = listOf("title", "author", "genre")
)
