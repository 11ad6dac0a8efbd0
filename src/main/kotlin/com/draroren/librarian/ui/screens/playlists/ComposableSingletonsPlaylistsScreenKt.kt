/*
 * Holds ready-made composable lambdas for the playlists screen: title text, toolbar and delete
 * icons, dialog button captions, dialog titles and messages, text-field labels, and two preview
 * setups. Every caption and content description is looked up through stringResource by key rather
 * than written as literal text. Each lambda is stored once in a val of this object, so callers can
 * pass the same instance into a slot parameter instead of writing a new lambda at each call site.
 */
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

internal object ComposableSingletonsPlaylistsScreenKt {
  internal val playlistsTitleText: @Composable () -> Unit = {
      Text(stringResource("playlists_title"))
  }

  /**
   * ProvideTextStyle makes titleMedium the ambient text style, so the Text inside
   * playlistsTitleText takes that style without passing its own style argument.
   */
  internal val playlistsTitleStyled: @Composable () -> Unit = {
      ProvideTextStyle(MaterialTheme.typography.titleMedium, playlistsTitleText)
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and the second argument is the content
   * description read by accessibility services.
   */
  internal val backIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
  }

  internal val createIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Add, stringResource("playlists_create_cd"))
  }

  /**
   * The RowScope receiver matches the content slot type of Material 3 buttons, so this and the
   * other RowScope lambdas can be passed directly as button content.
   */
  internal val deleteConfirmText: @Composable RowScope.() -> Unit = {
      Text(stringResource("delete"))
  }

  internal val deleteCancelText: @Composable RowScope.() -> Unit = {
      Text(stringResource("cancel"))
  }

  internal val deleteTitleText: @Composable () -> Unit = {
      Text(stringResource("playlists_delete_title"))
  }

  internal val deleteConfirmMessageText: @Composable () -> Unit = {
      Text(stringResource("playlists_delete_confirm"))
  }

  /**
   * Tinting with the theme's error colour marks deletion as a destructive action.
   */
  internal val deleteIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Delete, stringResource("playlists_delete_cd"), tint = MaterialTheme.colorScheme.error)
  }

  internal val createConfirmText: @Composable RowScope.() -> Unit = {
      Text(stringResource("playlists_create"))
  }

  internal val createCancelText: @Composable RowScope.() -> Unit = {
      Text(stringResource("cancel"))
  }

  internal val newPlaylistTitleText: @Composable () -> Unit = {
      Text(stringResource("playlists_new_title"))
  }

  internal val nameLabelText: @Composable () -> Unit = {
      Text(stringResource("playlists_name_label"))
  }

  internal val descriptionLabelText: @Composable () -> Unit = {
      Text(stringResource("playlists_desc_label"))
  }

  // Sample content with two playlists and no-op callbacks
  internal val twoPlaylistsPreview: @Composable () -> Unit = {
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
  internal val noPlaylistsPreview: @Composable () -> Unit = {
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
