package com.draroren.librarian.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.ui.util.stringResource

/**
 * Each val in this object is initialized once, so every caller gets the same lambda instance
 * rather than a new one per composition.
 */
internal object ComposableSingletonsPlaylistsScreenKt {
  internal val `lambda$_2043426942`: @Composable () -> Unit = {
      Text(stringResource("playlists_title"))
  }

  /**
   * Wraps the title lambda so the playlists title is drawn in the titleMedium style.
   */
  internal val `lambda$_145885421`: @Composable () -> Unit = {
      ProvideTextStyle(MaterialTheme.typography.titleMedium, `lambda$_2043426942`)
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, so back still points toward the
   * leading edge.
   */
  internal val `lambda$_1244165517`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
  }

  internal val `lambda$2073750152`: @Composable () -> Unit = {
      Icon(Icons.Default.Add, stringResource("playlists_create_cd"))
  }

  /**
   * The RowScope receiver lets this text be passed to content slots that lay out their children in
   * a row.
   */
  internal val `lambda$_86324816`: @Composable RowScope.() -> Unit = {
      Text(stringResource("delete"))
  }

  internal val `lambda$882948846`: @Composable RowScope.() -> Unit = {
      Text(stringResource("cancel"))
  }

  internal val `lambda$_394790519`: @Composable () -> Unit = {
      Text(stringResource("playlists_delete_title"))
  }

  internal val `lambda$89846312`: @Composable () -> Unit = {
      Text(stringResource("playlists_delete_confirm"))
  }

  /**
   * The error tint sets the delete icon apart from neutral actions.
   */
  internal val `lambda$1970184319`: @Composable () -> Unit = {
      Icon(Icons.Default.Delete, stringResource("playlists_delete_cd"), tint = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$1809347664`: @Composable RowScope.() -> Unit = {
      Text(stringResource("playlists_create"))
  }

  internal val `lambda$_2059065134`: @Composable RowScope.() -> Unit = {
      Text(stringResource("cancel"))
  }

  internal val `lambda$657225879`: @Composable () -> Unit = {
      Text(stringResource("playlists_new_title"))
  }

  internal val `lambda$1621491048`: @Composable () -> Unit = {
      Text(stringResource("playlists_name_label"))
  }

  internal val `lambda$_1969222625`: @Composable () -> Unit = {
      Text(stringResource("playlists_desc_label"))
  }

  // Sample content with two playlists and no-op callbacks
  internal val `lambda$1841504268`: @Composable () -> Unit = {
      PlaylistsScreenContent(
          PlaylistsUiState(
              listOf(
                  PlaylistDto(id = 1, name = "Favorites", description = "My favorite books", bookCount = 5),
                  PlaylistDto(id = 2, name = "To Read", bookCount = 12)
              )
          ),
          {},
          {},
          {},
          {},
          { _, _ -> },
          {}
      )
  }

  // Sample content with no playlists and no-op callbacks
  internal val `lambda$1498176851`: @Composable () -> Unit = {
      PlaylistsScreenContent(
          PlaylistsUiState(emptyList()),
          {},
          {},
          {},
          {},
          { _, _ -> },
          {}
      )
  }
}
