package com.draroren.librarian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.draroren.librarian.ui.screens.browse.ThirdPartyBrowseViewModel
import com.draroren.librarian.ui.screens.browse.author.AuthorListScreen
import com.draroren.librarian.ui.screens.browse.author.SeriesByAuthorScreen
import com.draroren.librarian.ui.screens.browse.favorites.FavoritesScreen
import com.draroren.librarian.ui.screens.browse.genre.AuthorsByGenreScreen
import com.draroren.librarian.ui.screens.browse.genre.GenreListScreen
import com.draroren.librarian.ui.screens.browse.series.SeriesListScreen
import com.draroren.librarian.ui.screens.coverbrowser.CoverBrowserScreen
import com.draroren.librarian.ui.util.getIntArgOr
import com.draroren.librarian.ui.util.getStringArgOr

/**
 * There is no default value, so a route using this argument must always supply the book id.
 */
private fun NavArgumentBuilder.bookIdArg() {
    type = NavType.IntType
}

/**
 * When the url is left out, the argument defaults to "" rather than null, so the decode chain gets
 * an empty string.
 */
private fun NavArgumentBuilder.urlArg() {
    type = NavType.StringType
    defaultValue = ""
    nullable = true
}

@Composable
private fun AnimatedContentScope.CoverBrowserEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val bookId = backStackEntry.getIntArgOr("bookId", 0)
    val encodedUrl = backStackEntry.getStringArgOr("url", "")
    // Undo the percent-encoding of the route argument; "%25" goes last so escapes are not decoded twice
    val url = encodedUrl
        .replace("%3D", "=")
        .replace("%26", "&")
        .replace("%23", "#")
        .replace("%3F", "?")
        .replace("%2F", "/")
        .replace("%20", " ")
        .replace("%2B", "+")
        .replace("%25", "%")
    // Only these eight escapes are undone; any other "%xx" stays as it is. Example:
    // "a%2Fb%3Fx%3D1%26y%3D2" becomes "a/b?x=1&y=2".
    CoverBrowserScreen(bookId, url, navController)
}

@Composable
private fun AnimatedContentScope.GenreListEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    GenreListScreen(navController)
}

private fun NavArgumentBuilder.searchArg() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

@Composable
private fun AnimatedContentScope.AuthorListEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val searchArg = backStackEntry.getStringArgOr("search", "")
    // The route default is null and the fallback is "", and both end up here as null, so the
    // screen opens with no initial search.
    val initialSearch = if (searchArg.isBlank()) null else searchArg
    AuthorListScreen(navController, initialSearch)
}

@Composable
private fun AnimatedContentScope.SeriesListEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    SeriesListScreen(navController)
}

@Composable
private fun AnimatedContentScope.FavoritesEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    FavoritesScreen(navController)
}

private fun NavArgumentBuilder.genreIdArgument() {
    type = NavType.IntType
}

private fun NavArgumentBuilder.genreNameArgument() {
    type = NavType.StringType
}

@Composable
private fun AnimatedContentScope.AuthorsByGenreEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val genreId = backStackEntry.getIntArgOr("genreId", 0)
    val genreName = backStackEntry.getStringArgOr("genreName", "")
    AuthorsByGenreScreen(navController, genreId, genreName)
}

private fun NavArgumentBuilder.authorIdArgument() {
    type = NavType.IntType
}

private fun NavArgumentBuilder.authorNameArgument() {
    type = NavType.StringType
}

/**
 * These defaults match the fallbacks read in SeriesByAuthorEntry, so leaving the genre out of the
 * route means "no genre".
 */
private fun NavArgumentBuilder.genreIdArgumentDefault() {
    type = NavType.IntType
    defaultValue = -1
}

private fun NavArgumentBuilder.genreNameArgumentDefault() {
    type = NavType.StringType
    defaultValue = ""
}

@Composable
private fun AnimatedContentScope.SeriesByAuthorEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val authorId = backStackEntry.getIntArgOr("authorId", 0)
    val authorName = backStackEntry.getStringArgOr("authorName", "")
    val genreIdArg = backStackEntry.getIntArgOr("genreId", -1)
    val genreNameArg = backStackEntry.getStringArgOr("genreName", "")
    // Only a positive id is a genre filter, so the route default -1 and a stored 0 both reach
    // SeriesByAuthorScreen as null (no genre).
    val genreId = if (genreIdArg > 0) genreIdArg else null
    // A blank or whitespace-only name is passed on as null, never as an empty string.
    val genreName = if (genreNameArg.isBlank()) null else genreNameArg
    SeriesByAuthorScreen(
        navController,
        authorId,
        authorName,
        genreId,
        genreName,
        onSettingsFocus = { focus ->
            navController.navigate(Screen.settings(focus))
        }
    )
}

private fun NavArgumentBuilder.stringArgument() {
    type = NavType.StringType
}

/**
 * The cleanup runs when the effect leaves composition or its keys change.
 */
private fun DisposableEffectScope.browseViewModelDisposal(
    browseViewModel: ThirdPartyBrowseViewModel
): DisposableEffectResult = onDispose {
    browseViewModel.resetAndCancel()
}
