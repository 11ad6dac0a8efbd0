/*
 * Registers three destinations on the navigation graph: home, book details and text search. Each
 * screen's callbacks are turned into `navController` calls or delegated to helper actions. Home
 * takes a one-time library JSON from its saved state. Book details reads three integer route
 * arguments and builds remembered callbacks around a coroutine scope and an injected
 * `BookRepository`. Search pops back or opens the text reader for a path.
 */
package com.draroren.librarian.ui.navigation

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.screens.details.BookDetailsScreen
import com.draroren.librarian.ui.screens.home.HomeScreen
import com.draroren.librarian.ui.screens.search.TextSearchScreen
import com.draroren.librarian.ui.util.getIntArgOr
import org.koin.compose.koinInject

/**
 * The caller's `onBookSelected` is handed straight to Home and Search, while the details screen
 * uses `bookSelectAction` instead. Every other action goes through the shared `navController`.
 */
@ExperimentalMaterial3Api
@OptIn(ExperimentalSharedTransitionApi::class)
fun NavGraphBuilder.librarianNavGraph(
    navController: NavHostController,
    onBookSelected: (Book) -> Unit,
) {
    // `remove` both reads and clears the entry in `savedStateHandle`, so a JSON value placed there
    // by another screen is passed to `HomeScreen` once rather than being reapplied every time Home
    // is shown again.
    composable(route = Screen.Home.route) { backStackEntry ->
        val preconfiguredLibraryJson = backStackEntry.savedStateHandle
            .remove<String>(ArgumentConstants.PRECONFIGURED_LIBRARY_ARG)
        // In `onHistoryClick`, a null `apiId` is sent as -1 and the third route argument is always
        // -1, because the details destination reads -1 back as null. For example, with local id 7
        // and no api id, the route is built from (7, -1, -1).
        HomeScreen(
            initialLibraryJson = preconfiguredLibraryJson,
            animatedContentScope = this@composable,
            onBookClick = onBookSelected,
            onSearchClick = { navController.navigate(Screen.Search.route) },
            onAddBookClick = { apiId -> navController.navigate(Screen.CreateBook.createRoute(apiId)) },
            onLookAndFeelClick = { navController.navigate(Screen.LookAndFeel.route) },
            onTagClick = { tag -> navController.navigate(Screen.Tag.createRoute(tag)) },
            onPublisherClick = { id, name ->
                navController.navigate(
                    Screen.Publisher.createRoute(
                        id,
                        name
                    )
                )
            },
            onGenreClick = { genre -> navController.navigate(Screen.Genre.createRoute(genre)) },
            onAuthorClick = { id, name ->
                navController.navigate(
                    Screen.Author.createRoute(
                        id,
                        name
                    )
                )
            },
            onSeriesClick = { id, name ->
                navController.navigate(
                    Screen.Series.createRoute(
                        id,
                        name
                    )
                )
            },
            onFileClick = { id, apiId, path ->
                navController.navigate(
                    Screen.FileDetails.createRoute(
                        id,
                        apiId,
                        path
                    )
                )
            },
            onLibraryClick = { navController.navigate(Screen.LibraryDetail.createRoute(it)) },
            onHistoryClick = { localId, apiId ->
                navController.navigate(
                    Screen.BookDetails.createRoute(
                        localId,
                        apiId ?: -1,
                        -1
                    )
                )
            }
        )
    }

    // All three arguments are declared as `IntType`, so the route must carry integers. The details
    // body depends on -1 to signal an absent id.
    composable(
        route = Screen.BookDetails.route,
        arguments = listOf(
            navArgument(ArgumentConstants.BOOK_ID_ARG) { type = NavType.IntType },
            navArgument(ArgumentConstants.API_ID_ARG) { type = NavType.IntType },
            navArgument(ArgumentConstants.LOCAL_ID_ARG) { type = NavType.IntType }
        )
    ) { backStackEntry ->
        // -1 marks a missing argument
        val bookId = backStackEntry.getIntArgOr("bookId", -1).takeUnless { it == -1 }
        // `takeUnless` maps the sentinel to null. An `apiId` of 42 stays 42, while -1 becomes
        // null, so `BookDetailsScreen` sees a nullable id rather than a magic number.
        val apiId = backStackEntry.getIntArgOr("apiId", -1).takeUnless { it == -1 }
        // `localId` and `bookId` are also captured by the file callback below, which is why that
        // `remember` is keyed on them.
        val localId = backStackEntry.getIntArgOr("localId", -1).takeUnless { it == -1 }
        // The scope follows this destination's composition, so coroutines started by the save and
        // update actions are cancelled once the destination leaves composition.
        val scope = rememberCoroutineScope()
        // The repository is resolved through Koin at composition time and is passed to the save
        // and update helpers rather than used here.
        val bookRepository: BookRepository = koinInject()
        // Each callback is wrapped in `remember` keyed on the values it captures, so its instance
        // stays the same across recompositions and is rebuilt only when a captured value changes.
        // `onBookSelected` captures nothing from this scope, so it has no keys. Inside
        // `onBookUpdate`, the lambda's own `bookId` parameter shadows the route-derived `bookId`.
        BookDetailsScreen(
            bookId = bookId,
            apiId = apiId,
            localId = localId,
            onBackClick = remember(navController) {
                { navController.popBackStack() }
            },
            onBookSave = remember(scope, bookRepository, navController) {
                { book ->
                    bookSaveAction(scope = scope, bookRepository = bookRepository,
                        navController = navController, book = book)
                }
            },
            onBookUpdate = remember(scope, bookRepository, navController) {
                { book, bookId ->
                    bookUpdateAction(
                        scope = scope,
                        bookRepository = bookRepository,
                        navController = navController,
                        book = book,
                        bookId = bookId
                    )
                }
            },
            onBookSelected = remember {
                { book -> bookSelectAction(book) }
            },
            onTagClick = remember(navController) {
                { tag -> tagClickAction(navController = navController, tag = tag) }
            },
            onLookAndFeelClick = remember(navController) {
                { navController.navigate(Screen.LookAndFeel.route) }
            },
            onPublisherClick = remember(navController) {
                { id, name ->
                    publisherClickAction(
                        navController = navController,
                        publisherId = id,
                        publisherName = name
                    )
                }
            },
            onGenreClick = remember(navController) {
                { genre ->
                    genreClickAction(
                        navController = navController,
                        genre = genre
                    )
                }
            },
            onAuthorClick = remember(navController) {
                { id, name ->
                    authorClickAction(
                        navController = navController,
                        authorId = id,
                        authorName = name
                    )
                }
            },
            onSeriesClick = remember(navController) {
                { id, name ->
                    seriesClickAction(
                        navController = navController,
                        seriesId = id,
                        seriesName = name
                    )
                }
            },
            onFileClick = remember(navController, localId, bookId) {
                { path, name ->
                    fileClickAction(
                        navController = navController,
                        localId = localId,
                        bookId = bookId,
                        filePath = path,
                        fileName = name
                    )
                }
            },
            onHistoryClick = remember(navController) {
                { historyBookId, historyApiId ->
                    historyClickAction(
                        navController = navController,
                        historyBookId = historyBookId,
                        historyApiId = historyApiId
                    )
                }
            },
        )
    }

    // This is a plain route with no arguments, so it needs no argument list or saved-state reads.
    composable(Screen.Search.route) {
        // Going back only pops the stack. Picking a book reuses the same caller callback as Home,
        // and a text result navigates to the reader route built from its path.
        TextSearchScreen(
            onBackClick = { navController.popBackStack() },
            onBookSelected = onBookSelected,
            onNavigateToText = { path ->
                navController.navigate(Screen.TextReader.createRoute(path))
            },
        )
    }
}
