package com.draroren.librarian.ui.navigation

import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draroren.librarian.ui.screens.admin.AdminUserTagFiltersScreen
import com.draroren.librarian.ui.screens.debug.RequestDetailScreen
import com.draroren.librarian.ui.screens.debug.RequestTrackerScreen
import com.draroren.librarian.ui.screens.library.SplitBookScreen
import com.draroren.librarian.ui.screens.notes.NotesScreen
import com.draroren.librarian.ui.screens.statistics.BookListeningHistoryScreen
import com.draroren.librarian.ui.util.getIntArgOr
import com.draroren.librarian.ui.util.getStringArgOr
import kotlinx.coroutines.launch

fun NavGraphBuilder.librarianNavGraph(navController: NavHostController) {
    composable(
        route = Screen.AdminUserTagFilters.route,
        arguments = listOf(
            navArgument("userId") { type = NavType.StringType },
            navArgument("userName") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        val userId = backStackEntry.getStringArgOr("userId", "")
        val userName = backStackEntry.getStringArgOr("userName", "")
        AdminUserTagFiltersScreen(
            userId,
            userName,
            { navController.popBackStack() }
        )
    }

    composable(Screen.RequestTracker.route) {
        RequestTrackerScreen(navController)
    }

    composable(
        route = Screen.RequestDetail.route,
        arguments = listOf(navArgument("requestId") { type = NavType.StringType })
    ) { backStackEntry ->
        val requestId = backStackEntry.getStringArgOr("requestId", "0").toLongOrNull() ?: 0L
        RequestDetailScreen(navController, requestId)
    }

    composable(
        route = Screen.SplitBook.route,
        arguments = listOf(navArgument("bookId") { type = NavType.IntType })
    ) { backStackEntry ->
        val bookId = backStackEntry.getIntArgOr("bookId", -1)
        // Both callbacks just return to the previous screen.
        SplitBookScreen(
            bookId,
            { navController.popBackStack() },
            { navController.popBackStack() }
        )
    }

    composable(
        route = Screen.BookListeningHistory.route,
        arguments = listOf(
            navArgument("bookId") { type = NavType.IntType },
            navArgument("apiId") {
                type = NavType.IntType
                // The default makes apiId optional, and -1 stands for "not given".
                defaultValue = -1
            }
        )
    ) { backStackEntry ->
        // Only positive API ids are passed on to the screen
        BookListeningHistoryScreen(
            backStackEntry.getIntArgOr("bookId", -1),
            backStackEntry.getIntArgOr("apiId", -1).takeIf { it > 0 },
            { navController.popBackStack() }
        )
    }

    composable(
        route = Screen.Notes.route,
        arguments = listOf(navArgument("bookId") { type = NavType.IntType })
    ) { backStackEntry ->
        val bookId = backStackEntry.getIntArgOr("bookId", -1)
        // The position callback is not a coroutine, so the suspending jump runs in a scope tied to
        // this destination's composition.
        val notesScope = rememberCoroutineScope()
        NotesScreen(
            bookId = bookId,
            onNavigateBack = { navController.popBackStack() },
            onNavigateToPosition = { positionMs ->
                notesScope.launch {
                    jumpToNotePosition(navController, bookId, positionMs)
                }
            },
            onOpenFile = { filePath, fileName ->
                navController.navigate(Screen.fileViewer(filePath, fileName, bookId))
            }
        )
    }
}

private suspend fun jumpToNotePosition(
    navController: NavHostController,
    bookId: Int,
    positionMs: Long
) {
    // The seek goes to the SDK's playback control; any exception it throws is caught so that it
    // falls through to opening the player instead.
    val result = runCatching {
        ro.audium.sdk.AudiumSdk.getPlaybackControl().seekTo(positionMs)
    }

    result.onFailure {
        // The seek never took effect, so the player is opened with the note's position and applies
        // it itself. launchSingleTop reuses a player already on top of the stack rather than
        // stacking another.
        navController.navigate(Screen.player(bookId, positionMs)) {
            launchSingleTop = true
        }
        // onFailure's lambda is inline, so this returns from jumpToNotePosition itself.
        return
    }

    result.onSuccess { success ->
        if (success) {
            // The seek already applied, so the player is opened without a position, which would
            // seek again.
            navController.navigate(Screen.Player.route) {
                launchSingleTop = true
            }
        } else {
            navController.navigate(Screen.player(bookId, positionMs)) {
                launchSingleTop = true
            }
        }
    }
}
