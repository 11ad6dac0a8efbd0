/*
 * Builds the Browse tab from two flows. The browse view model's UI state feeds the dashboard and
 * its error line, and the backend manager's connected backends feed the library section passed in
 * as the dashboard's bottom content. Most dashboard callbacks are navigation routes or direct
 * view-model method references. A long press stores the book in local state, which opens an action
 * sheet until dismissed. The surprise button runs its suspend fetch in the composable's scope and
 * navigates only when a book comes back.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.DriveBrowseableBackend
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.settings.backendServiceOptions
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Browse tab: the discovery dashboard of the catalog server, followed by the connected
 * third-party libraries (Audiobookshelf, Plex, Jellyfin, Drive, Dropbox).
 */
@Composable
fun BrowseScreen(
    navController: NavController,
    browseViewModel: BrowseViewModel = koinInject(),
    backendManager: BackendManager = koinInject(),
) {
    // Both flows are collected as state, so a change in either one recomposes the screen.
    val uiState by browseViewModel.uiState.collectAsState()
    val connected by backendManager.connectedBackends.collectAsState()
    // This scope is tied to the composition, so a surprise fetch still running is cancelled when
    // the screen leaves it.
    val scope = rememberCoroutineScope()
    // A non-null book opens the action sheet at the end, and dismissing it sets this back to null.
    var longPressBook by remember { mutableStateOf<Book?>(null) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("browse_title")) },
                actions = {
                    IconButton(
                        onClick = { navController.navigate(Screen.search()) },
                        content = ComposableSingletonsBrowseScreen.searchIconLambda,
                    )
                    // Recomputes the server's shelves (restoring dismissed ones) and reloads the dashboard.
                    IconButton(
                        onClick = browseViewModel::refreshData,
                        content = ComposableSingletonsBrowseScreen.refreshIconLambda,
                    )
                },
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // A failed load is reported through errorType (error is cleared then).
            val loadError = when (val type = uiState.errorType) {
                // Authentication failures show a fixed sign-in message, network errors carry their
                // own text, and null means no load failure.
                BrowseErrorType.AuthenticationRequired -> stringResource("error_sign_in_required_message")
                is BrowseErrorType.NetworkError -> type.message
                null -> null
            }
            (uiState.error ?: loadError)?.let {
                // A message in error wins over the load error, so at most one line is shown. An
                // error from refreshing a shelf, for example, hides an earlier network error.
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            // The dashboard receives the whole UI state, and paging, refresh and scroll saving go
            // straight to view-model methods. Only connected backends that are BrowseableBackend
            // or DriveBrowseableBackend reach the library section.
            BrowseDashboardContent(
                browseUiState = uiState,
                onBookClick = { id -> navController.navigate(Screen.bookDetails(apiId = id)) },
                onBookLongClick = { longPressBook = it },
                onGenreClick = { navController.navigate(Screen.GenreList.route) },
                onAuthorClick = { navController.navigate(Screen.authorList()) },
                onSeriesClick = { navController.navigate(Screen.SeriesList.route) },
                onFavoritesClick = { navController.navigate(Screen.Favorites.route) },
                onListsClick = { navController.navigate(Screen.Lists.route) },
                onSearchClick = { navController.navigate(Screen.search()) },
                onShowMoreRecentBooks = { navController.navigate(Screen.RecentlyAdded.route) },
                onLoadMoreRecentBooks = browseViewModel::loadMoreRecentBooks,
                onRefreshRecentBooks = browseViewModel::refreshRecentBooks,
                getSavedScrollState = browseViewModel::getSavedScrollState,
                saveScrollState = browseViewModel::saveScrollState,
                onDiscoveryShelfLongClick = browseViewModel::refreshDiscoveryShelf,
                onShelfShowMore = { key ->
                    val title = uiState.discoveryShelves.firstOrNull { it.shelfKey == key }?.title.orEmpty()
                    navController.navigate(Screen.discoveryShelfDetail(key, title))
                },
                onSurpriseMeClick = {
                    scope.launch {
                        // A null result, from a failure or from no book, does nothing. Otherwise
                        // the route uses apiId when present and the local id when it is not.
                        browseViewModel.fetchSurpriseBook()?.let { book ->
                            navController.navigate(Screen.bookDetails(apiId = book.apiId ?: book.id))
                        }
                    }
                },
                isSurpriseMeLoading = uiState.isSurpriseMeLoading,
                bottomContent = {
                    ThirdPartyLibrariesSection(
                        configured = connected.filter { it is BrowseableBackend || it is DriveBrowseableBackend },
                        onOpenUrl = { route -> navController.navigate(route) },
                    )
                },
            )
        }
    }

    // The sheet is placed after the scaffold, so it draws over the screen. Blocking removes the
    // book from local lists, and the view model then reloads the browse data.
    longPressBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead,
            onDismiss = { longPressBook = null },
            onToggleRead = { browseViewModel.toggleRead(book) },
            onBlocked = browseViewModel::removeBlockedBook,
        )
    }
}

/**
 * One card per connected library that can be browsed; a tap hands the in-app route of its
 * browser (Drive tree or paged library) to [onOpenUrl]. Nothing is shown when none is connected.
 */
@Composable
fun ThirdPartyLibrariesSection(
    configured: List<BackendSource>,
    onOpenUrl: (String) -> Unit,
) {
    // An empty list returns before the heading, so no empty section appears.
    if (configured.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource("browse_third_party_libraries"), style = MaterialTheme.typography.titleMedium)
        configured.forEach { source ->
            val route = if (source is DriveBrowseableBackend) {
                Screen.DriveLibrary.route(source.id)
            } else {
                Screen.ThirdPartyBrowse.route(source.id)
            }
            // onOpenUrl receives an in-app route rather than a web address, and the caller
            // navigates with it.
            Card(modifier = Modifier.fillMaxWidth().clickable { onOpenUrl(route) }) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(source.displayName, style = MaterialTheme.typography.titleSmall)
                    // first throws NoSuchElementException when no service option has this source's
                    // type, so every connected type must appear in backendServiceOptions.
                    Text(stringResource(backendServiceOptions.first { it.type == source.type }.nameResKey), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
