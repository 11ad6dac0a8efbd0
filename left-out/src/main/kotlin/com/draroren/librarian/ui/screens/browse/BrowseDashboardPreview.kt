/*
 * Renders BrowseDashboard in two Compose previews inside MaterialTheme, giving both the same three
 * sample books but different featured collection lists. No view model or data source is involved.
 * Every loading, error and network flag is fixed to a settled, online state, and every callback is
 * an empty lambda, so taps and paging requests do nothing in the preview. The two previews differ
 * in their collection data, in how fully collectionProgress covers those collections, and in
 * offlineQueuedCount.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.draroren.librarian.domain.model.Book

/**
 * Sample books shared by both previews. The first two set series name, position and sequence,
 * while the third leaves all three series fields null, so the list shows both series and
 * standalone entries. totalDurationSeconds is in seconds, so 41200 comes to just under eleven and
 * a half hours.
 */
private val browseDashboardPreviewBooks = listOf(
    Book(
        id = 1,
        title = "Mage Tank",
        author = "Cormman",
        subtitle = null,
        seriesName = "Mage Tank",
        positionInSeries = 11,
        positionSequence = "1",
        genres = listOf("Fantasy", "Adventure"),
        description = "A battle mage with a frontline problem.",
        totalDurationSeconds = 41200,
        rating = 4.6f,
        publicationYear = 2024,
        coverUrl = "",
        storyUrl = "",
        chapterCount = 0L,
        updatedAt = "2026-03-10",
        narrator = null
    ),
    Book(
        id = 2,
        title = "The Great Hunt",
        author = "Robert Jordan",
        subtitle = null,
        seriesName = "The Wheel of Time",
        positionInSeries = 12,
        positionSequence = "2",
        genres = listOf("Fantasy"),
        description = "A hunt across nations.",
        totalDurationSeconds = 60200,
        rating = 4.8f,
        publicationYear = 1990,
        coverUrl = "",
        storyUrl = "",
        chapterCount = 0L,
        updatedAt = "2026-03-09",
        narrator = null
    ),
    Book(
        id = 3,
        title = "The Cycle of the Gift",
        author = "James E. Hughes Jr.",
        subtitle = null,
        seriesName = null,
        positionInSeries = null,
        positionSequence = null,
        genres = listOf("Business"),
        description = "Family, wealth, and wisdom.",
        totalDurationSeconds = 23800,
        rating = 4.2f,
        publicationYear = 2018,
        coverUrl = "",
        storyUrl = "",
        chapterCount = 0L,
        updatedAt = "2026-03-08",
        narrator = null
    )
)

/**
 * Shows a partly filled progress map with a non-empty offline queue. collectionProgress has a key
 * only for classic_lit_1, so the other two collections have no entry in it, and offlineQueuedCount
 * is 2.
 */
@Preview
@Composable
private fun BrowseDashboardPreview() {
    // The default MaterialTheme supplies the colors and typography the dashboard reads while
    // rendering.
    MaterialTheme {
        // With isLoading false and error null, this preview shows the loaded state rather than the
        // loading or failure state.
        BrowseDashboard(
            isLoading = false,
            error = null,
            recentBooks = browseDashboardPreviewBooks,
            librivoxCollections = listOf(
                LibrivoxFeaturedCollection(
                    identifier = "classic_lit_1",
                    title = "Classic Literature",
                    progressPercent = 65,
                    booksListened = 6,
                    totalBooks = 10,
                    coverUrl = "https://archive.org/services/img/classic_lit"
                ),
                LibrivoxFeaturedCollection(
                    identifier = "adventures_1",
                    title = "Adventure Stories",
                    progressPercent = 30,
                    booksListened = 3,
                    totalBooks = 10,
                    coverUrl = "https://archive.org/services/img/adventures"
                ),
                LibrivoxFeaturedCollection(
                    identifier = "poetry_1",
                    title = "Poetry Collection",
                    progressPercent = 10,
                    booksListened = 1,
                    totalBooks = 10,
                    coverUrl = "https://archive.org/services/img/poetry"
                )
            ),
            collectionProgress = mapOf("classic_lit_1" to 0.65f),
            hasMoreRecentBooks = false,
            isLoadingMore = false,
            offlineQueuedCount = 2,
            isNetworkUnavailable = false,
            isOffline = false,
            onBookClick = {},
            onOpenLibrivoxBrowse = {},
            onCollectionClick = {},
            onLoadMoreRecentBooks = {},
            onRetryRecentBooks = {},
            onMarkAsRead = {},
            onAddToCollection = {},
            onAddToPlaylist = {}
        )
    }
}

/**
 * Shows the fully populated case. Each collection has a progress entry equal to its
 * progressPercent divided by 100: 70 becomes 0.7f, 25 becomes 0.25f and 50 becomes 0.5f. The
 * offline queue is empty.
 */
@Preview
@Composable
private fun BrowseDashboardLibrivoxPreview() {
    MaterialTheme {
        // Nature Writing uses eight total books, so its counts match its percentage: 2 of 8 is 25
        // percent.
        BrowseDashboard(
            isLoading = false,
            error = null,
            recentBooks = browseDashboardPreviewBooks,
            librivoxCollections = listOf(
                LibrivoxFeaturedCollection(
                    identifier = "popular_classics",
                    title = "Popular Classics",
                    progressPercent = 70,
                    booksListened = 7,
                    totalBooks = 10,
                    coverUrl = "https://archive.org/services/img/popular_classics"
                ),
                LibrivoxFeaturedCollection(
                    identifier = "nature_writing",
                    title = "Nature Writing",
                    progressPercent = 25,
                    booksListened = 2,
                    totalBooks = 8,
                    coverUrl = "https://archive.org/services/img/nature_writing"
                ),
                LibrivoxFeaturedCollection(
                    identifier = "shakespeare",
                    title = "Shakespeare Collection",
                    progressPercent = 50,
                    booksListened = 5,
                    totalBooks = 10,
                    coverUrl = "https://archive.org/services/img/shakespeare"
                )
            ),
            collectionProgress = mapOf(
                "popular_classics" to 0.7f,
                "nature_writing" to 0.25f,
                "shakespeare" to 0.5f
            ),
            hasMoreRecentBooks = false,
            isLoadingMore = false,
            offlineQueuedCount = 0,
            isNetworkUnavailable = false,
            isOffline = false,
            onBookClick = {},
            onOpenLibrivoxBrowse = {},
            onCollectionClick = {},
            onLoadMoreRecentBooks = {},
            onRetryRecentBooks = {},
            onMarkAsRead = {},
            onAddToCollection = {},
            onAddToPlaylist = {}
        )
    }
}
