/*
 * Shows the user's favorite authors and series, reading everything from FavoritesViewModel's
 * uiState flow and sending user actions back to that view model. An error in the state is shown
 * once as a snackbar and then cleared. A pull gesture calls loadFavorites. The content shows a
 * spinner on a first load with no data, a message when both lists are empty, and otherwise a
 * scrolling list with one headed section per non-empty list whose cards navigate to that author's
 * series or that series' books. In landscape the top bar is shorter, its title smaller, and a
 * primary-colored band sits behind a content surface with curved corners.
 */
package com.draroren.librarian.ui.screens.browse.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.NavigationCard
import com.draroren.librarian.ui.components.landscapeCurveShape
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.theme.UiDimens
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.stringResource


import org.koin.compose.viewmodel.koinViewModel

@Composable
fun FavoritesScreen(
    navController: NavController,
    favoritesViewModel: FavoritesViewModel = koinViewModel()
) {
    // remember keeps one host across recompositions, so a snackbar that is showing or queued is
    // not lost when uiState changes.
    val snackbarHostState = remember { SnackbarHostState() }
    // The by delegate reads the latest emitted state, so every new uiState recomposes the screen.
    val uiState by favoritesViewModel.uiState.collectAsState()
    val isLandscape = isLandscape()

    // The effect restarts whenever error changes. showSnackbar suspends until the snackbar is
    // dismissed, and only then is clearError called. The null that follows restarts the effect,
    // which then does nothing. If a different error arrives while a snackbar is up, the running
    // coroutine is cancelled before its clearError, and the new message is shown instead.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { error ->
            snackbarHostState.showSnackbar(error)
            favoritesViewModel.clearError()
        }
    }

    // The top bar is sized per orientation: in landscape it is fixed to underlayHeightLandscape
    // with a 20sp title, otherwise it keeps its own height with a 24sp title. Only its bottom
    // corners are rounded, by curveRadius.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {
                    Text(
                        text = stringResource("library_favorites"),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = if (isLandscape) 20.sp else 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                modifier = if (isLandscape) Modifier.height(UiDimens.underlayHeightLandscape) else Modifier,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The auto-mirrored arrow flips in right-to-left layouts. The tap pops one
                        // entry off the back stack.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("cd_back"),
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                },
                shape = RoundedCornerShape(
                    topStart = 0.dp, topEnd = 0.dp,
                    bottomStart = UiDimens.curveRadius, bottomEnd = UiDimens.curveRadius
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        PullToRefreshWrapper(
            isRefreshing = uiState.isLoading,
            onRefresh = { favoritesViewModel.loadFavorites() }
        ) {
            // Children of this Box are stacked, so the landscape band drawn first ends up behind
            // the Surface drawn after it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
                contentAlignment = Alignment.TopStart
            ) {
                if (isLandscape) {
                    // The band starts below the scaffold padding and uses the same height as the
                    // header underlay. Where the surface's curved corners are cut away, this
                    // primary color shows through, so the corners appear to continue from the top
                    // bar.
                    Box(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxWidth()
                            .height(UiDimens.headerUnderlayHeight(isLandscape))
                            .background(MaterialTheme.colorScheme.primary)
                    )
                }
                // consumeWindowInsets marks the padding already applied as used, so descendants
                // that handle insets do not add it a second time. The clip limits drawing,
                // including scrolled list items, to the same curve shape the Surface uses for its
                // outline.
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .consumeWindowInsets(paddingValues)
                        .clip(landscapeCurveShape(isLandscape)),
                    shape = landscapeCurveShape(isLandscape),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Branch order decides what a refresh looks like. With data present and
                    // isLoading true, the first branch fails and the list stays visible, so only
                    // the pull-to-refresh indicator shows progress. The spinner appears only when
                    // loading with both lists empty.
                    when {
                        uiState.isLoading && uiState.favoriteAuthors.isEmpty() && uiState.favoriteSeries.isEmpty() -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                        // This branch is reached when both lists are empty and no load is running,
                        // so the message never flashes during a first load.
                        uiState.favoriteAuthors.isEmpty() && uiState.favoriteSeries.isEmpty() -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource("browse_no_favorites"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                        else -> {
                            // Horizontal space comes from the modifier, while vertical space is
                            // contentPadding. This lets items scroll through the top and bottom
                            // 16dp instead of being cut off at them.
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 16.dp),
                                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Each header is added only with its section, so a list holding
                                // only series starts directly with the series header.
                                if (uiState.favoriteAuthors.isNotEmpty()) {
                                    item {
                                        Text(
                                            text = stringResource("browse_authors"),
                                            style = MaterialTheme.typography.titleMedium,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            modifier = Modifier.padding(bottom = 8.dp)
                                        )
                                    }
                                    // Every entry here is a favorite, so isFavorite is fixed to
                                    // true. Tapping a card navigates using both the author's id
                                    // and name.
                                    items(uiState.favoriteAuthors) { author ->
                                        NavigationCard(
                                            title = author.name,
                                            isFavorite = true,
                                            showFavoriteButton = false,
                                            onClick = { navController.navigate(Screen.seriesByAuthor(author.id, author.name)) },
                                            onFavoriteClick = { favoritesViewModel.toggleAuthorFavorite(author.id, true) }
                                        )
                                    }
                                }
                                // The spacer appears only between two non-empty sections. Together
                                // with the 8dp spacedBy on each side of it, the gap between the
                                // last author and the series header is 8 + 16 + 8 = 32dp.
                                if (uiState.favoriteAuthors.isNotEmpty() && uiState.favoriteSeries.isNotEmpty()) {
                                    item { Spacer(Modifier.height(16.dp)) }
                                }
                                if (uiState.favoriteSeries.isNotEmpty()) {
                                    item {
                                        Text(
                                            text = stringResource("browse_series_header"),
                                            style = MaterialTheme.typography.titleMedium,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            modifier = Modifier.padding(bottom = 8.dp)
                                        )
                                    }
                                    // Series cards follow the same pattern as author cards, but
                                    // tapping one navigates to that series' book list instead.
                                    items(uiState.favoriteSeries) { series ->
                                        NavigationCard(
                                            title = series.name,
                                            isFavorite = true,
                                            showFavoriteButton = false,
                                            onClick = { navController.navigate(Screen.bookList(series.id, series.name)) },
                                            onFavoriteClick = { favoritesViewModel.toggleSeriesFavorite(series.id, true) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Preview
@Composable
private fun FavoritesScreenPreview() {
    MaterialTheme {
    }
}
