/*
 * Builds the app's single navigation host, which gives every screen the same horizontal
 * slide-and-fade transitions and registers five destinations by route pattern. Home receives
 * host-level state: a pending send error, a restore result and an update flag, each message paired
 * with a callback for marking it consumed. The two browse destinations read a backendId path
 * argument, inject BackendManager and AddToLibraryUseCase through Koin, and build a view model
 * remembered per backendId. The book list parses a series id, a series name and an optional genre
 * filter from its route. Routes are composed from Screen constants, so any navigate call must
 * produce strings that match these patterns.
 */
package com.draroren.librarian.ui.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.library.AddToLibraryUseCase
import com.draroren.librarian.ui.screens.browse.DriveLibraryScreen
import com.draroren.librarian.ui.screens.browse.DriveLibraryViewModel
import com.draroren.librarian.ui.screens.browse.ThirdPartyBrowseScreen
import com.draroren.librarian.ui.screens.browse.ThirdPartyBrowseViewModel
import com.draroren.librarian.ui.screens.browse.series.BookListScreen
import com.draroren.librarian.ui.util.getIntArgOr
import com.draroren.librarian.ui.util.getStringArgOr
import org.koin.compose.koinInject

@Composable
fun LibrarianNavGraph(
    navController: NavHostController,
    modifier: Modifier = Modifier,
    startDestination: String = Screen.HOME,
    sendError: String? = null,
    onSendErrorConsumed: () -> Unit = {},
    restoreResult: String? = null,
    onRestoreResultConsumed: () -> Unit = {},
    updateAvailable: Boolean = false,
) {
    // All transitions last 250 ms and move a quarter of the container width. On a 1080 px wide
    // screen, a pushed screen enters from 270 px to the right while the old one leaves toward -270
    // px. Pop transitions reverse both directions.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
        enterTransition = { slideInHorizontally(tween(250)) { it / 4 } + fadeIn(tween(250)) },
        exitTransition = { slideOutHorizontally(tween(250)) { -it / 4 } + fadeOut(tween(250)) },
        popEnterTransition = { slideInHorizontally(tween(250)) { -it / 4 } + fadeIn(tween(250)) },
        popExitTransition = { slideOutHorizontally(tween(250)) { it / 4 } + fadeOut(tween(250)) },
    ) {
        composable(Screen.HOME) {
            HomeScreenWithMiniPlayer(
                navController = navController,
                sendError = sendError,
                onSendErrorConsumed = onSendErrorConsumed,
                restoreResult = restoreResult,
                onRestoreResultConsumed = onRestoreResultConsumed,
                updateAvailable = updateAvailable,
            )
        }

        // Settings takes focus as an optional query parameter. When the route is navigated without
        // it, the declared default applies and focusTarget is an empty string rather than null.
        composable(
            route = "${Screen.SETTINGS}?focus={focus}",
            arguments = listOf(focusNavArgument()),
        ) { backStackEntry ->
            val focusTarget = backStackEntry.arguments?.getString("focus")
            SettingsScreenWithMiniPlayer(
                navController = navController,
                focusTarget = focusTarget,
            )
        }

        composable(
            route = "${Screen.THIRD_PARTY_BROWSE}/{backendId}",
            arguments = listOf(navArgument("backendId") { type = NavType.StringType }),
        ) { backStackEntry ->
            val backendId = backStackEntry.getStringArgOr("backendId", "")
            val backendManager = koinInject<BackendManager>()
            val addToLibraryUseCase = koinInject<AddToLibraryUseCase>()
            // Keying remember on backendId builds a fresh view model whenever the id changes. The
            // instance lives in the composition, so it is also rebuilt after this destination
            // leaves composition and returns.
            val viewModel = remember(backendId) {
                ThirdPartyBrowseViewModel(backendId, backendManager, addToLibraryUseCase)
            }
            // Keyed on the view model, this effect starts one session-timeout job per instance. On
            // dispose, including a backendId change, it cancels that job and clears the view
            // model's error.
            DisposableEffect(viewModel) {
                val job = viewModel.startSessionTimeoutMonitor()
                onDispose {
                    job.cancel()
                    viewModel.clearError()
                }
            }
            ThirdPartyBrowseScreen(
                backendId = backendId,
                navController = navController,
                viewModel = viewModel,
            )
        }

        // Drive library browsing destination.
        composable(
            route = "${Screen.DRIVE_LIBRARY}/{backendId}",
            arguments = listOf(navArgument("backendId") { type = NavType.StringType }),
        ) { backStackEntry ->
            val backendId = backStackEntry.getStringArgOr("backendId", "")
            val backendManager = koinInject<BackendManager>()
            val addToLibraryUseCase = koinInject<AddToLibraryUseCase>()
            // Unlike the third-party browse destination, this one starts no timeout monitor and
            // does no cleanup on dispose.
            val viewModel = remember(backendId) {
                DriveLibraryViewModel(backendId, backendManager, addToLibraryUseCase)
            }
            DriveLibraryScreen(
                backendId = backendId,
                navController = navController,
                viewModel = viewModel,
            )
        }

        // seriesId and seriesName are required path segments. genreId is a query parameter that
        // falls back to -1 when it is omitted.
        composable(
            route = "${Screen.BOOK_LIST}/{seriesId}/{seriesName}?genreId={genreId}",
            arguments = listOf(
                navArgument("seriesId") { type = NavType.IntType },
                navArgument("seriesName") { type = NavType.StringType },
                navArgument("genreId") {
                    type = NavType.IntType
                    defaultValue = -1
                },
            ),
        ) { backStackEntry ->
            val seriesId = backStackEntry.getIntArgOr("seriesId", 0)
            val seriesName = backStackEntry.getStringArgOr("seriesName", "")
            // Both a missing argument and the declared default yield -1. For example, genreId=7
            // keeps 7, while an omitted genreId or genreId=0 becomes null.
            val genreIdArg = backStackEntry.getIntArgOr("genreId", -1)
            // Non-positive genre ids mean "no genre filter".
            val genreId = genreIdArg.takeIf { it > 0 }

            // onSettingsFocus lets the book list jump to settings with a focus target, building
            // the route through Screen.settings.
            BookListScreen(
                navController = navController,
                seriesId = seriesId,
                seriesName = seriesName,
                genreId = genreId,
                onSettingsFocus = { focus -> navController.navigate(Screen.settings(focus)) },
            )
        }
    }
}

/**
 * The argument is nullable with an empty-string default, so the settings route can be navigated
 * with or without a focus query.
 */
private fun focusNavArgument(): NamedNavArgument = navArgument("focus") {
    type = NavType.StringType
    defaultValue = ""
    nullable = true
}
