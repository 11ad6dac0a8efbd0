/*
 * Holds the playlist detail screen's icons, labels and preview content as composable lambdas in
 * one object, so each lambda is created once and the same instance is reused wherever it is
 * passed. Icons and texts read their strings through stringResource keys and some colors and
 * styles from MaterialTheme, so they must be invoked inside a composition. The lambdas typed with
 * a RowScope receiver fit Material3 button content slots. The previews build a
 * PlaylistDetailUiState or search results from fixed sample data and render the screen or its
 * dialogs with no-op callbacks; the recommendation's createdAt comes from PlatformTime, so it
 * changes between renders.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.data.remote.dto.PlaylistItemDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.PlaylistNote
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.PlatformTime

/**
 * Shared composable lambdas used by the playlist detail screen and its previews.
 */
object ComposableSingletonsPlaylistDetailScreenKt {
    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back")
        )
    }

    // "Add note" action icon
    internal val addNoteIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Note,
            contentDescription = stringResource("playlist_detail_add_note_cd")
        )
    }

    // "Add books" action icon
    internal val addBooksIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = stringResource("playlist_detail_add_books_cd")
        )
    }

    // Play button label
    internal val playText: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_play"))
    }

    // Play button icon
    internal val playIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = null
        )
    }

    /**
     * Emits no UI at all. It suits a composable slot that needs some lambda but should stay blank,
     * and because it is a single val, the slot receives the same instance on every recomposition
     * instead of a fresh empty lambda.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    // Close button label
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(stringResource("playlist_detail_close"))
    }

    // Catalog dialog title
    internal val addFromCatalogText: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_add_from_catalog"))
    }

    // Catalog search field hint
    internal val searchHintText: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_search_hint"))
    }

    // "Add to playlist" icon in search results
    internal val addToPlaylistIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = stringResource("playlist_detail_add_to_cd"),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    // Confirm button label of the recommendation dialog
    internal val addText: @Composable RowScope.() -> Unit = {
        Text(stringResource("playlist_detail_add"))
    }

    // Cancel button label
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource("cancel"))
    }

    // Recommendation dialog title
    internal val addRecommendationTitleText: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_add_rec_title"))
    }

    // Title field label
    internal val titleLabelText: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_title_label"))
    }

    // Author field label
    internal val authorLabelText: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_author_label"))
    }

    // Note field label
    internal val noteLabelText: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_note_label"))
    }

    // Recommendation badge text
    internal val recommendationLabelText: @Composable () -> Unit = {
        Text(
            stringResource("playlist_detail_recommendation"),
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Remove recommendation icon
    internal val removeRecommendationIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = stringResource("playlist_detail_remove_rec_cd"),
            tint = MaterialTheme.colorScheme.error
        )
    }

    // Remove book icon
    internal val removeBookIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = stringResource("playlist_detail_remove_book_cd"),
            tint = MaterialTheme.colorScheme.error
        )
    }

    // Preview: playlist with books and a recommendation
    internal val playlistWithItemsPreview: @Composable () -> Unit = {
        val playlistLabel: String = "Favorites"
        val playlistId: Int = 1
        val state: PlaylistDetailUiState = PlaylistDetailUiState(
            playlist = PlaylistDto(
                id = 1,
                name = "Favorites",
                itemCount = 2
            ),
            items = listOf<PlaylistItemDto>(
                PlaylistItemDto(
                    id = 1,
                    bookId = 1,
                    title = "Dune",
                    author = "Frank Herbert",
                    presenceStatus = "completed"
                ),
                PlaylistItemDto(
                    id = 2,
                    bookId = 2,
                    title = "Foundation",
                    author = "Isaac Asimov",
                    presenceStatus = "in_progress"
                )
            ),
            notes = listOf<PlaylistNote>(
                PlaylistNote(
                    id = "note-1",
                    playlistId = 1,
                    title = "Rhythm of War",
                    note = "Recommended by Sarah",
                    author = "Brandon Sanderson",
                    createdAt = PlatformTime.currentTimeMillis()
                )
            )
        )
        PlaylistDetailScreenContent(playlistLabel, playlistId, state, {}, {}, onRemoveItem = {})
    }

    // Preview: empty playlist
    internal val emptyPlaylistPreview: @Composable () -> Unit = {
        val playlistLabel: String = "Empty Playlist"
        val playlistId: Int = 1
        val state: PlaylistDetailUiState = PlaylistDetailUiState(
            playlist = PlaylistDto(
                id = 1,
                name = "Empty Playlist"
            )
        )
        PlaylistDetailScreenContent(playlistLabel, playlistId, state, {}, {}, onRemoveItem = {})
    }

    // Preview: add recommendation dialog
    internal val addNoteDialogPreview: @Composable () -> Unit = {
        AddNoteToPlaylistDialog({ _, _, _ -> }, {})
    }

    // Preview: add from catalog dialog
    internal val addFromCatalogDialogPreview: @Composable () -> Unit = {
        val searchQuery: String = "Sanderson"
        val searchResults: List<Book> = listOf<Book>(
            Book(
                id = 10,
                title = "The Way of Kings",
                author = "Brandon Sanderson",
                series = "The Stormlight Archive",
                seriesNumber = "1"
            )
        )
        AddFromCatalogDialog(searchQuery, searchResults, false, {}, { _, _ -> }, {})
    }
}
