package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.screens.browse.BrowseFilterRow
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.ui.util.PullToRefreshWrapper

// Padded content slot of the series-by-author screen: shows the filter row in
// portrait, then picks between a loading indicator, an empty-state message and
// the loaded series list.
@Composable
private fun SeriesByAuthorContentPadded(
    uiState: SeriesByAuthorUiState,
    paddingValues: PaddingValues,
    onCycleFilter: (String) -> Unit,
    onSeriesClick: (String) -> Unit,
    onBookClick: (String) -> Unit,
    onBookLongClick: (String) -> Unit,
    onOpenSettings: (String) -> Unit,
    onRefreshInBackground: () -> Unit,
) {
    val isLandscape = isLandscape()
    // The filter row is skipped in landscape, and also when there are no tag options.
    if (!isLandscape && uiState.tagOptions.isNotEmpty()) {
        BrowseFilterRow(
            tagOptions = uiState.tagOptions,
            activeFilters = uiState.filters,
            onCycleTagState = onCycleFilter,
        )
    }
    when {
        // Loading is checked first, so lists that are still empty while data loads show the
        // spinner instead of the empty-state message.
        uiState.isLoading -> Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) {
            CircularProgressIndicator()
        }
        // The empty state needs both lists empty. A single series or standalone book is enough to
        // show the loaded list.
        uiState.series.isEmpty() && uiState.standaloneBooks.isEmpty() ->
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource("author_series_no_content_title"),
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The author's name is inserted into the message text.
                    Text(
                        text = stringResource("author_series_no_content_msg", uiState.authorName),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        else -> PullToRefreshWrapper(
            isRefreshing = uiState.isRefreshing,
            onRefresh = onRefreshInBackground,
        ) {
            // Pull-to-refresh wraps only the loaded list, so the spinner and empty state offer no
            // pull gesture. It calls onRefreshInBackground, and its indicator follows isRefreshing
            // rather than isLoading.
            SeriesByAuthorLoadedContent(
                uiState = uiState,
                paddingValues = paddingValues,
                onBookClick = onBookClick,
                onBookLongClick = onBookLongClick,
                onOpenSettings = onOpenSettings,
                onSeriesClick = onSeriesClick,
            )
        }
    }
}
