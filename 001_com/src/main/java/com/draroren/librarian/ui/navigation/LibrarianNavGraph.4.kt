package com.draroren.librarian.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draroren.librarian.ui.screens.community.RecommendationsScreen
import com.draroren.librarian.ui.screens.messages.HistoryScreen
import com.draroren.librarian.ui.screens.messages.MessagesRoute
import com.draroren.librarian.ui.screens.playlists.PlaylistDetailScreen
import com.draroren.librarian.ui.screens.playlists.PlaylistsScreen
import com.draroren.librarian.ui.screens.playlists.PlaylistsViewModel
import com.draroren.librarian.ui.util.getIntArgOr
import org.koin.compose.koinInject

// Destinations for the playlists, playlist detail, messages, history and
// recommendations screens.
fun NavGraphBuilder.librarianNavGraph(navController: NavHostController) {
    composable(Screen.Playlists.route) {
        val vm: PlaylistsViewModel = koinInject()
        PlaylistsScreen(
            model = vm,
            onBack = { navController.popBackStack() },
            onPlaylistClick = { id -> navController.navigate(Screen.playlistDetail(id)) }
        )
    }
    // The argument is typed as Int so it must match the placeholder in
    // Screen.PlaylistDetail.route; a mismatched name or type leaves the lookup below to return its
    // fallback of 0.
    composable(
        Screen.PlaylistDetail.route,
        arguments = listOf(navArgument("playlistId") { type = NavType.IntType })
    ) { backStackEntry ->
        val playlistId = backStackEntry.getIntArgOr("playlistId", 0)
        // The detail screen takes the same PlaylistsViewModel type as the list and selects the
        // playlist by playlistId.
        val vm: PlaylistsViewModel = koinInject()
        // Books here are opened straight in the player by bookId, whereas history and
        // recommendations open book details by serverBookId.
        PlaylistDetailScreen(
            playlistId = playlistId,
            model = vm,
            onBack = { navController.popBackStack() },
            onBookClick = { bookId -> navController.navigate(Screen.player(bookId)) }
        )
    }
    composable(Screen.Messages.route) {
        MessagesRoute(
            onBack = { navController.popBackStack() },
            onOpenHistory = { navController.navigate(Screen.MessageHistory.route) }
        )
    }
    composable(Screen.MessageHistory.route) {
        HistoryScreen(
            onBack = { navController.popBackStack() },
            onBookClick = { serverBookId ->
                navController.navigate(Screen.bookDetails(serverBookId = serverBookId))
            }
        )
    }
    composable(Screen.Recommendations.route) {
        RecommendationsScreen(
            onBack = { navController.popBackStack() },
            onBookClick = { serverBookId ->
                navController.navigate(Screen.bookDetails(serverBookId = serverBookId))
            }
        )
    }
}
