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
    internal val `lambda$1573173441`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back")
        )
    }

    // "Add note" action icon
    internal val `lambda$1489611263`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Note,
            contentDescription = stringResource("playlist_detail_add_note_cd")
        )
    }

    // "Add books" action icon
    internal val `lambda$-942007768`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = stringResource("playlist_detail_add_books_cd")
        )
    }

    // Play button label
    internal val `lambda$1058324499`: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_play"))
    }

    // Play button icon
    internal val `lambda$1208465842`: @Composable () -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = null
        )
    }

    /**
     * Emits no UI, so any composable slot given this lambda draws nothing and takes no space of
     * its own. It captures no state, so the one shared instance can serve every caller, and no new
     * lambda is made on each recomposition.
     */
    internal val `lambda$-1054549719`: @Composable () -> Unit = {}

    // Close button label
    internal val `lambda$1124269962`: @Composable RowScope.() -> Unit = {
        Text(stringResource("playlist_detail_close"))
    }

    // Catalog dialog title
    internal val `lambda$-691555931`: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_add_from_catalog"))
    }

    // Catalog search field hint
    internal val `lambda$593277748`: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_search_hint"))
    }

    // "Add to playlist" icon in search results
    internal val `lambda$-1714430060`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = stringResource("playlist_detail_add_to_cd"),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    // Confirm button label of the recommendation dialog
    internal val `lambda$299787253`: @Composable RowScope.() -> Unit = {
        Text(stringResource("playlist_detail_add"))
    }

    // Cancel button label
    internal val `lambda$1746368119`: @Composable RowScope.() -> Unit = {
        Text(stringResource("cancel"))
    }

    // Recommendation dialog title
    internal val `lambda$1776890172`: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_add_rec_title"))
    }

    // Title field label
    internal val `lambda$1870484749`: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_title_label"))
    }

    // Author field label
    internal val `lambda$-1166754620`: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_author_label"))
    }

    // Note field label
    internal val `lambda$996547589`: @Composable () -> Unit = {
        Text(stringResource("playlist_detail_note_label"))
    }

    // Recommendation badge text
    internal val `lambda$1753125598`: @Composable () -> Unit = {
        Text(
            stringResource("playlist_detail_recommendation"),
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Remove recommendation icon
    internal val `lambda$1455968884`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = stringResource("playlist_detail_remove_rec_cd"),
            tint = MaterialTheme.colorScheme.error
        )
    }

    // Remove book icon
    internal val `lambda$-303417275`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = stringResource("playlist_detail_remove_book_cd"),
            tint = MaterialTheme.colorScheme.error
        )
    }

    // Preview: playlist with books and a recommendation
    internal val `lambda$-1012271312`: @Composable () -> Unit = {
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
    internal val `lambda$-2049741195`: @Composable () -> Unit = {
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
    internal val `lambda$-1093516981`: @Composable () -> Unit = {
        AddNoteToPlaylistDialog({ _, _, _ -> }, {})
    }

    // Preview: add from catalog dialog
    internal val `lambda$2071597833`: @Composable () -> Unit = {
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
