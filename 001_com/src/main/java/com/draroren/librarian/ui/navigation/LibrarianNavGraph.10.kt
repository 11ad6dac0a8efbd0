package com.draroren.librarian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.screens.debug.LogViewerScreen
import com.draroren.librarian.ui.screens.debug.ServiceLogViewerScreen
import com.draroren.librarian.ui.screens.fileviewer.FileViewerScreen
import com.draroren.librarian.ui.screens.ftue.FtueScreen
import com.draroren.librarian.ui.screens.skins.MySkinsScreen
import com.draroren.librarian.ui.util.getIntArgOr
import com.draroren.librarian.ui.util.getStringArgOr
import com.draroren.librarian.util.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds a section of the navigation graph: the integer argument builders,
// the route composables for the viewers, logs, first-run and skins screens, and the
// helpers those routes and the book and search destinations use to navigate.

// Optional integer route argument; -1 stands for "not given".
private fun NavArgumentBuilder.optionalIntArg() {
    type = NavType.IntType
    defaultValue = -1
}

@Composable
private fun AnimatedContentScope.fileViewerRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Missing path or name falls back to an empty string before decoding.
    val rawPath = backStackEntry.getStringArgOr("path", "")
    val rawName = backStackEntry.getStringArgOr("name", "")
    val pathArg = Screen.decodeViewerArg(rawPath)
    val nameArg = Screen.decodeViewerArg(rawName)
    val bookIdArg = backStackEntry.getIntArgOr("bookId", -1)
    FileViewerScreen(
        content = pathArg,
        title = nameArg,
        onBack = remember(navController) { { navController.popBackStack() } },
        bookId = if (bookIdArg >= 0) bookIdArg else null,
    )
}

@Composable
private fun AnimatedContentScope.logViewerRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    LogViewerScreen(navController = navController)
}

@Composable
private fun AnimatedContentScope.serviceLogViewerRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    ServiceLogViewerScreen(navController = navController)
}

@Composable
private fun AnimatedContentScope.ftueRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    FtueScreen(onBack = remember(navController) { { navController.popBackStack() } })
}

private fun navigateToSkinDetail(
    navController: NavHostController,
    skinId: String,
) {
    navController.navigate(Screen.skinDetail(skinId))
}

@Composable
private fun AnimatedContentScope.mySkinsRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    MySkinsScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        onSkinSelected = remember(navController) { { id: String -> navigateToSkinDetail(navController, id) } },
    )
}

private fun playBook(
    scope: CoroutineScope,
    bookRepository: BookRepository,
    navController: NavHostController,
    book: Book,
) {
    // Returns at once; the book opens later in the coroutine, and only while the scope is still
    // active.
    scope.launch { openBookItem(book, bookRepository, navController) }
}

private fun playBookAt(
    scope: CoroutineScope,
    bookRepository: BookRepository,
    navController: NavHostController,
    book: Book,
    positionMs: Long,
) {
    scope.launch { openBookItemAt(book, bookRepository, positionMs, navController) }
}

private fun selectBook(book: Book) {
    // Nothing to do on selection.
}

private fun navigateToSettings(
    navController: NavHostController,
    focus: String?,
) {
    navController.navigate(Screen.settings(focus))
}

private fun navigateToCoverBrowser(
    navController: NavHostController,
    bId: Int,
    url: String,
) {
    navController.navigate(Screen.coverBrowser(bId, url))
}

private fun searchGenre(
    navController: NavHostController,
    genre: String,
) {
    // With browsing disabled, genre taps do nothing.
    if (AppConfig.enableBrowse) navController.navigate(Screen.search(genre = genre))
}

private fun searchAuthor(
    navController: NavHostController,
    authorId: Int?,
    authorName: String,
) {
    // With browsing disabled, author taps are ignored entirely.
    if (!AppConfig.enableBrowse) return
    if (authorId != null) {
        // Slashes become underscores so the name stays one path segment; a raw '/' would split the
        // route so it would not match. The destination receives the altered name.
        val encodedName = authorName.replace('/', '_')
        navController.navigate("series_by_author/$authorId/$encodedName")
    } else {
        navController.navigate(Screen.search(author = authorName))
    }
}

private fun searchSeries(
    navController: NavHostController,
    seriesId: Int?,
    seriesName: String,
) {
    // With browsing disabled, series taps are ignored entirely.
    if (!AppConfig.enableBrowse) return
    if (seriesId != null) {
        // Same slash replacement as for authors, keeping the series name one route segment.
        val encodedName = seriesName.replace('/', '_')
        navController.navigate("book_list/$seriesId/$encodedName")
    } else {
        navController.navigate(Screen.search(author = seriesName))
    }
}

private fun openFileViewer(
    navController: NavHostController,
    localId: Int?,
    bookId: Int?,
    path: String,
    name: String
) {
    // A local id wins over the other book id when both are present; both null opens the viewer
    // with no book.
    val effectiveBookId = localId ?: bookId
    navController.navigate(Screen.fileViewer(path, name, bookId = effectiveBookId))
}

private fun openListeningHistory(
    navController: NavHostController,
    historyBookId: Int,
    historyApiId: Int?,
) {
    navController.navigate(Screen.BookListeningHistory.route(historyBookId, historyApiId))
}
