package com.draroren.librarian.ui.screens.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.compose.rememberNavController

import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.domain.model.NoteSearchResult
import com.draroren.librarian.ui.util.stringResource

/**
 * Object containing composable lambdas of the search screen that capture no state
 * and can therefore be shared as singletons.
 */
object ComposableSingletonsSearchScreenKt {
    // Back icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back"),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    // Select random button text
    internal val selectRandomText: @Composable () -> Unit = {
        Text(text = stringResource("search_select_random"))
    }

    // Search hint text for search bar placeholder
    internal val searchHintText: @Composable () -> Unit = {
        Text(text = stringResource("search_hint"))
    }

    // Search icon for search bar
    internal val searchTitleIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = stringResource("search_title"))
    }

    // Empty content slot
    internal val emptyContent: @Composable () -> Unit = {
    }

    // Cancel button text
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource("cancel"))
    }

    // Add to playlist button text
    internal val addToPlaylistText: @Composable () -> Unit = {
        Text(text = stringResource("search_add_to_playlist"))
    }

    // Search screen preview content
    internal val previewSearchScreen: @Composable () -> Unit = {
        SearchScreen(rememberNavController())
    }

    // Note result list item preview for book note search
    internal val noteResultItem: @Composable () -> Unit = {
        val result = NoteSearchResult(
            BookNote(
                1, "a", 1,
                "Powerful opening chapter \u2014 sets up the mystery well.",
                false, null,
                createdAt = 1_700_000_000L, updatedAt = 1_700_000_000L
            ),
            "The Name of the Wind",
            "Patrick Rothfuss"
        )
        val onClick = remember { {} }
        NoteSearchResultItem(result, onClick)
    }

    // Search screen preview content
    internal val previewSearchScreenAlt: @Composable () -> Unit = {
        SearchScreen(rememberNavController())
    }
}
