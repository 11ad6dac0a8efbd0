/*
 * Shows the genres as an adaptive grid of cards, driven by the `uiState` flow of
 * `GenreListViewModel`, which picks one of three views: a spinner, an empty message with a retry
 * button, or the grid wrapped in pull-to-refresh. The grid's scroll position is read from the view
 * model once when the screen enters composition and written back when it leaves, so returning from
 * a genre's author list restores it. An error in the state is shown once as a snackbar and then
 * cleared through the view model. Tapping a card navigates to the authors-by-genre route with that
 * genre's id and name.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.dto.GenreDto
import com.draroren.librarian.ui.navigation.Screen
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.di.appModule
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.landscapeCurveShape
import com.draroren.librarian.ui.theme.UiDimens
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject

/**
 * The view model comes from Koin by default. The same instance serves the refresh buttons, the
 * scroll save and restore, and error clearing, so all of them share one state.
 */
@Composable
fun GenreListScreen(
    navController: NavController,
    genreListViewModel: GenreListViewModel = koinInject()
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each new value emitted by the view model's state flow recomposes the screen and can switch
    // the branch chosen by the `when` below.
    val uiState by genreListViewModel.uiState.collectAsState()
    val isLand = isLandscape()

    // LazyGrid state pro Genre sekci
    val gridState = rememberLazyGridState()

    // Obnovení scroll pozice
    LaunchedEffect(Unit) {
        // The saved state is a pair of first visible item index and pixel offset within that item,
        // the same two values written in `onDispose` below.
        val (lastIndex, lastOffset) = genreListViewModel.getSavedScrollState()
        // A fresh grid already sits at index 0, offset 0, so scrolling is skipped when both are
        // zero. For example, (0, 0) does nothing, while (5, 0) or (0, 40) scrolls.
        if (lastIndex > 0 || lastOffset > 0) {
            gridState.scrollToItem(lastIndex, lastOffset)
        }
    }

    // Uložení scroll pozice při opuštění
    DisposableEffect(Unit) {
        // This runs when the screen leaves composition, for example after a card navigates away.
        // It stores where the grid stood at that moment for the restore above.
        onDispose {
            genreListViewModel.saveScrollState(
                gridState.firstVisibleItemIndex,
                gridState.firstVisibleItemScrollOffset
            )
        }
    }

    // Zobraz snackbar při chybě
    LaunchedEffect(uiState.error) {
        // `showSnackbar` suspends until the snackbar is dismissed or times out, so `clearError`
        // runs only afterwards. If `error` changes while a snackbar is showing, the effect
        // restarts with the new key and the old coroutine is cancelled before it clears anything.
        uiState.error?.let { error ->
            snackbarHostState.showSnackbar(message = error)
            genreListViewModel.clearError()
        }
    }

    // `contentWindowInsets` is zero, so the content's `paddingValues` come only from the
    // scaffold's bars. The top bar's height shrinks in landscape, and its bottom corners are
    // rounded with the same radius used for the curve below it.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                titleText = {
                    Text(
                        stringResource("browse_genres"),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = if (isLand) 20.sp else 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                modifier = if (isLand) Modifier.height(UiDimens.underlayHeightLandscape) else Modifier,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = { Icon(Icons.Default.ArrowBack, "Zpět", tint = MaterialTheme.colorScheme.onPrimary) }
                    )
                },
                actions = {
                    IconButton(
                        onClick = {
                            genreListViewModel.refreshGenres()
                        },
                        content = {
                            Icon(Icons.Default.Refresh, "Obnovit", tint = MaterialTheme.colorScheme.onPrimary)
                        }
                    )
                },
                shape = RoundedCornerShape(
                    bottomStart = UiDimens.curveRadius,
                    bottomEnd = UiDimens.curveRadius
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0)
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // Podklad záhlaví v primární barvě
            Box(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxWidth()
                    .height(UiDimens.headerUnderlayHeight(isLand))
                    .background(MaterialTheme.colorScheme.primary)
            )

            // Obsah se zaoblením v landscape režimu
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .consumeWindowInsets(paddingValues)
                    .clip(landscapeCurveShape(isLand)),
                shape = landscapeCurveShape(isLand),
                color = MaterialTheme.colorScheme.background,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                // Branch order matters. `isLoading` is checked first, so the spinner replaces
                // everything even if genres are already present. Only a non-loading empty list
                // shows the empty state. Pull-to-refresh uses `isRefreshing` instead, so the grid
                // stays visible during that refresh.
                when {
                    uiState.isLoading -> {
                        // ✅ INICIÁLNÍ NAČÍTÁNÍ (bez obsahu)
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }

                    // The empty state appears whenever loading has finished with no genres,
                    // whether the list is truly empty or the load failed. That is why it shows
                    // both messages.
                    uiState.genres.isEmpty() -> {
                        // Prázdný stav pro žánry
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    stringResource("browse_no_genres_available"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.headlineSmall
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    stringResource("browse_genres_load_error"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                // Retry calls `refreshGenres`, the same action as the refresh icon
                                // in the top bar. The pull gesture instead calls
                                // `refreshInBackground`.
                                OutlinedButton(
                                    onClick = { genreListViewModel.refreshGenres() },
                                    content = { Text("Zkusit znovu") }
                                )
                            }
                        }
                    }

                    else -> {
                        // ✅ OBSAH + PULL-TO-REFRESH
                        PullToRefreshWrapper(
                            isRefreshing = uiState.isRefreshing,
                            onRefresh = {
                                genreListViewModel.refreshInBackground()
                            }
                        ) {
                            // Landscape: menší horizontal padding
                            val horizontalContentPadding = if (isLand) {
                                // In landscape the start padding is halved next to the curved
                                // edge, and a top gap of 8dp is added.
                                Modifier.padding(start = 8.dp, end = 16.dp, top = 8.dp)
                            } else {
                                // In portrait both sides get 16dp and no top padding, since the
                                // grid's own content padding supplies the vertical space.
                                Modifier.padding(horizontal = 16.dp)
                            }
                            // Adaptive columns fit as many cells of at least 100dp as the width
                            // allows, counting the 12dp gaps. On a 360dp portrait screen, 328dp
                            // remains after padding, and (328 + 12) / (100 + 12) rounds down to 3
                            // columns, each about 101dp wide.
                            LazyVerticalGrid(
                                columns = GridCells.Adaptive(minSize = 100.dp),
                                contentPadding = PaddingValues(vertical = 16.dp),
                                state = gridState,
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .then(horizontalContentPadding)
                            ) {
                                // Each `GenreDto` becomes one tile, in list order.
                                items(uiState.genres) { genre ->
                                    GenreListItemContent(
                                        genre = genre,
                                        navController = navController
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

/**
 * The preview starts its own Koin application with `appModule`, so the default `koinInject()`
 * argument of the screen can resolve a view model outside the running app.
 */
@Preview
@Composable
fun GenreListScreenPreview() {
    KoinApplication(application = {
        modules(appModule)
    }) {
        GenreListScreen(
            navController = rememberNavController(),
        )
    }
}

/** One genre tile: emoji, name and book count; opens the genre's authors. */
@Composable
private fun GenreListItemContent(genre: GenreDto, navController: NavController) {
    // The card always responds to clicks, but it navigates only when `genre.id` is non-null. With
    // a null id the click does nothing. The name is passed along with the id, even if null.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .clickable { genre.id?.let { id -> navController.navigate(Screen.authorsByGenre(id, genre.name)) } },
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // `listOfNotNull` drops a missing emoji or name, so there is never a stray space. With
            // both present they are joined by one space, and with both null the title is an empty
            // string.
            Text(listOfNotNull(genre.emoji, genre.name).joinToString(" "), style = MaterialTheme.typography.titleSmall)
            // The book count line appears only when a count is known, shown as the bare number.
            genre.bookCount?.let { Text("$it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
