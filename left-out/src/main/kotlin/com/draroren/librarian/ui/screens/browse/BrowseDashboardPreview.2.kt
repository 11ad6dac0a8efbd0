/*
 * Renders the Browse dashboard in Compose previews using fixed sample data. Both previews wrap
 * BrowseDashboardContent in DraroRenTheme and pass it a hand-built BrowseUiState that shares the
 * browseDashboardPreviewBooks list. Every callback does nothing, so interacting with a preview
 * changes no state.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.draroren.librarian.ui.theme.DraroRenTheme
import java.util.UUID

/** Sample books shown by the Browse dashboard previews. */
internal val browseDashboardPreviewBooks = listOf(
    BookSummary(
        id = UUID.fromString("00000000-0000-0000-0000-000000000001"),
        title = "Alpha Preview Title",
        authorDisplay = "Author One",
    ),
    BookSummary(
        id = UUID.fromString("00000000-0000-0000-0000-000000000002"),
        title = "Beta Preview Title",
        authorDisplay = "Author Two",
    ),
)

/**
 * Sets a 360 by 720 dp canvas with a background, so the layout can be checked at that fixed size.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 720, name = "Browse Dashboard")
@Composable
internal fun PreviewBrowseDashboardContent() {
    // The theme wrapper lets the content resolve the app's colors and typography instead of the
    // defaults.
    DraroRenTheme {
        // Each callback is a no-op. refreshPlaybackPosition always returns the pair 0 to 0, so no
        // playback data is read.
        BrowseDashboardContent(
            state =
                BrowseUiState(
                    recentBooks = browseDashboardPreviewBooks,
                    genres = listOf("Fantasy", "Sci-Fi", "Mystery", "History", "Adventure"),
                ),
            onSearchChange = {},
            onSelectGenre = {},
            onOpenBookFromSearch = {},
            onOpenBookFromDashboard = {},
            onRenameChapter = {},
            onDeleteChapter = {},
            onDeleteBook = {},
            onRemoveBookCover = {},
            onRecalculateChapters = {},
            onAnalyzeBook = {},
            refreshPlaybackPosition = { 0 to 0 },
            onSetBookCover = { _, _ -> },
        )
    }
}

@Preview(showBackground = true, widthDp = 360, heightDp = 720, name = "Browse Empty State")
@Composable
internal fun PreviewBrowseDashboardEmpty() {
    DraroRenTheme {
        // Uses the same books as the first preview, but with three genres and isOffline set to
        // true, so the dashboard's handling of that flag is visible.
        BrowseDashboardContent(
            state =
                BrowseUiState(
                    recentBooks = browseDashboardPreviewBooks,
                    genres = listOf("Fiction", "Poetry", "History"),
                    isOffline = true,
                ),
            onSearchChange = {},
            onSelectGenre = {},
            onOpenBookFromSearch = {},
            onOpenBookFromDashboard = {},
            onRenameChapter = {},
            onDeleteChapter = {},
            onDeleteBook = {},
            onRemoveBookCover = {},
            onRecalculateChapters = {},
            onAnalyzeBook = {},
            refreshPlaybackPosition = { 0 to 0 },
            onSetBookCover = { _, _ -> },
        )
    }
}
