package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.ScopedBookTagDialog
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Lists an author's series, optionally limited to one genre. Screen state lives in the injected
 * view model.
 */
@Composable
fun SeriesByAuthorScreen(
    navController: NavController,
    authorId: Int,
    authorName: String,
    genreId: Int? = null,
    genreName: String? = null,
    seriesByAuthorViewModel: SeriesByAuthorViewModel = koinInject(),
    downloadManager: DownloadManager = koinInject(),
    settingsManager: SettingsManager = koinInject(),
    authViewModel: AuthViewModel = koinInject(),
    onOpenSettings: (String) -> Unit = {}
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    val uiState by seriesByAuthorViewModel.uiState.collectAsState()
    val settings by settingsManager.settings.collectAsState()
    val authState by authViewModel.state.collectAsState()
    val lazyListState = rememberLazyListState()
    val isSearchVisible = uiState.isSearchVisible

    // Kept apart from the long-press state, so the tag dialog is driven by its own state and not
    // by the action sheet's.
    val tagBook = remember { mutableStateOf<Book?>(null) }

    // Local long-press state
    var longPressBook by remember { mutableStateOf<Book?>(null) }

    // Initialize with author and genre data
    LaunchedEffect(authorId, authorName, genreId, genreName) {
        // Runs again whenever author or genre arguments change, so the same view model reloads for
        // the new selection.
        seriesByAuthorViewModel.initialize(authorId, authorName, genreId, genreName)
    }

    // Restore scroll position
    LaunchedEffect(Unit) {
        val (index, offset) = seriesByAuthorViewModel.getSavedScrollState()
        // Restore only when there is an offset to apply, since a fresh list already starts at item
        // 0. Keyed on Unit so it runs once and later recompositions never pull the user back.
        if (index > 0 || offset > 0) {
            lazyListState.scrollToItem(index, offset)
        }
    }

    // Save scroll position when leaving
    DisposableEffect(Unit) {
        // Reads the list position at the moment the screen leaves composition. The restore effect
        // above reads it back on return.
        onDispose {
            seriesByAuthorViewModel.saveScrollState(
                lazyListState.firstVisibleItemIndex,
                lazyListState.firstVisibleItemScrollOffset
            )
        }
    }

    // Handle snackbar messages
    LaunchedEffect(uiState.error) {
        uiState.error?.let { error ->
            snackbarHostState.showSnackbar(error)
            // showSnackbar suspends until the message is dismissed, so the error is cleared only
            // afterwards. Clearing it stops the same message from showing again. A new error
            // restarts this effect and replaces the current message.
            seriesByAuthorViewModel.clearError()
        }
    }

    SeriesByAuthorContent(
        uiState = uiState,
        onBack = { navController.popBackStack() },
        onSearchQueryChange = { query -> seriesByAuthorViewModel.updateSearchQuery(query) },
        onCloseSearch = {
            seriesByAuthorViewModel.setSearchVisible(false)
            seriesByAuthorViewModel.updateSearchQuery("")
        },
        onToggleShowAll = seriesByAuthorViewModel::toggleShowAllBooks,
        onToggleFavorite = seriesByAuthorViewModel::toggleFavorite,
        onRefresh = seriesByAuthorViewModel::refreshData,
        onSortChange = { order -> seriesByAuthorViewModel.updateSortOrder(order) },
        onSeriesClick = { series ->
            navController.navigate(
                Screen.SeriesBooks.createSimpleRoute(
                    seriesId = series.id,
                    seriesName = series.name
                )
            )
        },
        onBookClick = { book ->
            navController.navigate(Screen.BookDetail.createRoute(book.id))
        },
        onBookAction = { book ->
            coroutineScope.launch {
                // The progress screen opens only after the download call succeeds. A failure with
                // no message still shows a readable text.
                downloadManager.downloadBook(book.id, book.title)
                    .fold(
                        onSuccess = {
                            snackbarHostState.showSnackbar("Download started: ${book.displayTitle}")
                            navController.navigate("download_progress/${book.id}")
                        },
                        onFailure = { error ->
                            snackbarHostState.showSnackbar("Download failed: ${error.message ?: "Unknown error"}")
                        }
                    )
            }
        },
        onMoreActions = {
            // Open the browse bottom sheet; report a failure in a snackbar
            try {
                navController.navigate(
                    Screen.BrowseBottomSheet.createSeriesByAuthorRoute(
                        authorName = uiState.authorName,
                        authorId = uiState.authorId,
                        currentSortLabel = uiState.currentSortOrder.label,
                        genreId = uiState.selectedGenreId,
                        showAllBooks = uiState.showAllBooks,
                        downloadedOnly = settings?.downloadedOnly ?: false
                    )
                ) {
                    // Removes any existing bottom-sheet entry first, so opening it again never
                    // stacks a second sheet on the back stack.
                    popUpTo(Screen.BrowseBottomSheet.route) {
                        inclusive = true
                    }
                }
            } catch (e: Exception) {
                // This callback is not a coroutine, so the suspending snackbar call needs its own
                // launch. Any exception from building the route or navigating ends up here instead
                // of crashing.
                coroutineScope.launch { snackbarHostState.showSnackbar("Failed to open settings") }
            }
        },
        onBookLongPress = { book ->
            longPressBook = book
        },
        onOpenSettings = onOpenSettings,
        onOpenLookAndFeel = { navController.navigate(Screen.LookAndFeel.route) },
        onRefreshInBackground = { seriesByAuthorViewModel.refreshInBackground() },
        onFilterChange = { option -> seriesByAuthorViewModel.onFilterChanged(option) },
        snackbarHostState = snackbarHostState,
        isSearchVisible = isSearchVisible,
        onSearchVisibleChange = { visible ->
            if (!visible) seriesByAuthorViewModel.updateSearchQuery("")
            seriesByAuthorViewModel.setSearchVisible(visible)
        }
    )

    // Tag Book Dialog
    tagBook.value?.let { book ->
        val isAdminUser = authState.user?.isAdmin ?: false
        // With no signed-in user, this falls back to non-admin and an empty group list.
        ScopedBookTagDialog(
            book = book,
            isAdminUser = isAdminUser,
            adminGroups = authState.user?.groups ?: emptyList(),
            onDismiss = { tagBook.value = null },
            onSave = { instance, uuid, groups ->
                seriesByAuthorViewModel.applyDynamicTag(
                    book = book,
                    tagName = instance,
                    templateId = uuid,
                    allowedGroupIds = groups
                )
            }
        )
    }

    // Book long-press action sheet
    longPressBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead,
            onDismiss = { longPressBook = null },
            onToggleRead = { seriesByAuthorViewModel.toggleRead(book) },
            onRemoveFromList = seriesByAuthorViewModel::removeBlockedBook,
            extraActions = listOf(
                stringResource("book_tag_add_label") to {
                    // A non-null value here makes the tag dialog show.
                    tagBook.value = book
                }
            )
        )
    }
}
