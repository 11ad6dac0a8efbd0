/*
 * Holds reusable composable lambdas for the series-by-author screen: icons and text labels for its
 * actions, plus a preview that renders SeriesByAuthorContent with a non-loading state and no-op
 * callbacks. Each lambda is built once when the object is initialized, and every use shares that
 * instance. Labels and descriptions are looked up by string key through stringResource.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.ui.util.stringResource

object ComposableSingletonsSeriesByAuthorScreenKt {
  /**
   * The auto-mirrored arrow flips in right-to-left layouts; the onPrimary tint only contrasts
   * against a primary-coloured background.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource("back"),
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }

  /**
   * Text-only label; the caller supplies any icon or click handling.
   */
  internal val selectRandomText: @Composable () -> Unit = {
    Text(
      text = stringResource("search_select_random"),
    )
  }

  internal val refreshText: @Composable () -> Unit = {
    Text(
      text = stringResource("refresh"),
    )
  }

  /**
   * Uses the same onPrimary tint as backIcon, so both suit the same bar colour.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = stringResource("search"),
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }

  /**
   * With a null contentDescription, screen readers announce nothing for this icon, and it keeps
   * the default tint instead of onPrimary.
   */
  internal val refreshIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = null,
    )
  }

  // Preview content: an empty series list with no-op callbacks.
  internal val emptySeriesPreview: @Composable () -> Unit = {
    val uiState: SeriesByAuthorUiState = SeriesByAuthorUiState(
      isLoading = false,
      authorName = "Brandon Sanderson",
    )
    val snackbarHostState: SnackbarHostState = remember { SnackbarHostState() }
    SeriesByAuthorContent(
      uiState = uiState,
      onNavigateBack = {},
      onSearchQueryChanged = {},
      onCloseSearch = {},
      onToggleShowAllBooks = {},
      onToggleFavorite = {},
      onRefresh = {},
      onSortOrderChanged = {},
      onSeriesClick = {},
      onBookClick = {},
      onDownloadBook = {},
      onSelectRandom = {},
      onBookLongClick = {},
      onOpenSettings = {},
      onNavigateToLookAndFeel = {},
      onCycleFilter = {},
      snackbarHostState = snackbarHostState,
      showSearchBar = false,
      onShowSearchBarChanged = {},
    )
  }
}
