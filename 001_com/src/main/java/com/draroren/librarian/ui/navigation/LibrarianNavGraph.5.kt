package com.draroren.librarian.ui.navigation

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draroren.librarian.ui.screens.lists.ListDetailScreen
import com.draroren.librarian.ui.screens.lists.ListsScreen
import com.draroren.librarian.ui.screens.queue.QueueManagerScreen
import com.draroren.librarian.ui.screens.timeline.DayTimelineScreen
import com.draroren.librarian.ui.screens.timeline.DayTimelineViewModel
import com.draroren.librarian.ui.screens.timeline.TimelineScreen
import com.draroren.librarian.ui.screens.timeline.TimelineViewModel
import com.draroren.librarian.ui.util.getStringArgOr
import org.koin.compose.koinInject

// Argument setup and composable destinations of the navigation graph
// for the lists, list detail, queue and timeline screens.

private fun NavGraphBuilder.addListsScreen(navController: NavHostController) {
    composable(
        route = Screen.Lists.route,
    ) { backStackEntry ->
        ListsScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onListClick = remember(navController) { { id -> navController.navigate(Screen.ListDetail.route(id)) } },
        )
    }
}

private fun NavGraphBuilder.addListDetailScreen(navController: NavHostController) {
    composable(
        route = Screen.ListDetail.ROUTE,
        arguments = listOf(navArgument("listId") { type = NavType.StringType }),
    ) { backStackEntry ->
        ListDetailScreen(
            listId = backStackEntry.getStringArgOr("listId", ""),
            onBack = remember(navController) { { navController.popBackStack() } },
            onBookClick = remember(navController) {
                { bookId -> navController.navigate(Screen.bookDetails(bookId = bookId)) }
            },
        )
    }
}

private fun NavGraphBuilder.addQueueScreen(navController: NavHostController) {
    composable(
        route = Screen.Queue.route,
    ) { backStackEntry ->
        QueueManagerScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onBookClick = remember(navController) { { id -> navController.navigate(Screen.player(id)) } },
        )
    }
}

private fun NavGraphBuilder.addTimelineScreen(navController: NavHostController) {
    composable(
        route = Screen.Timeline.route,
    ) { backStackEntry ->
        val viewModel = koinInject<TimelineViewModel>()
        TimelineScreen(
            viewModel = viewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

/**
 * Shares DayTimelineScreen with the no-argument route. Here dayPeriod has no default and is not
 * nullable, so Navigation requires it when navigating to this destination.
 */
private fun NavGraphBuilder.addDayTimelineScreen(navController: NavHostController) {
    composable(
        route = Screen.DAY_TIMELINE_WITH_ARG,
        arguments = listOf(navArgument("dayPeriod") { type = NavType.StringType }),
    ) { backStackEntry ->
        val viewModel = koinInject<DayTimelineViewModel>()
        DayTimelineScreen(
            dayPeriodName = backStackEntry.getStringArgOr("dayPeriod", ""),
            viewModel = viewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

/**
 * Lets DAY_TIMELINE open with no day period. The argument has a default and may be null, and the
 * call below passes "" as its fallback, so the screen gets "" when no period is given.
 */
private fun NavGraphBuilder.addDayTimelineNoArgScreen(navController: NavHostController) {
    composable(
        route = Screen.DAY_TIMELINE,
        arguments = listOf(navArgument("dayPeriod") {
            type = NavType.StringType
            defaultValue = ""
            nullable = true
        }),
    ) { backStackEntry ->
        val viewModel = koinInject<DayTimelineViewModel>()
        DayTimelineScreen(
            dayPeriodName = backStackEntry.getStringArgOr("dayPeriod", ""),
            viewModel = viewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
