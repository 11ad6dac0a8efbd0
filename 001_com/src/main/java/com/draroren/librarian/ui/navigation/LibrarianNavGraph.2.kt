package com.draroren.librarian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.draroren.librarian.ui.screens.browse.BrowseScreen
import com.draroren.librarian.ui.screens.browse.DiscoveryShelfDetailScreen
import com.draroren.librarian.ui.screens.browse.RecentlyAddedScreen
import com.draroren.librarian.ui.screens.library.LibraryScreen
import com.draroren.librarian.ui.screens.player.PlayerScreen
import com.draroren.librarian.ui.screens.search.SearchScreen
import com.draroren.librarian.ui.screens.statistics.ActivityHistoryScreen
import com.draroren.librarian.ui.screens.statistics.ListeningCalendarScreen
import com.draroren.librarian.ui.screens.statistics.StatisticsScreen
import com.draroren.librarian.ui.util.getIntArgOr
import com.draroren.librarian.ui.util.getLongArgOr
import com.draroren.librarian.ui.util.getStringArgOr

/** Optional `focus` argument shared by the focusable Settings routes. */
val focusNavArgument: List<NamedNavArgument> = listOf(
    navArgument("focus") {
        // Both the empty default and a blank value come out of `settingsFocus` as null.
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
)

/** Builds a Settings route that accepts the optional `?focus=` param. */
fun focusableSettingsRoute(baseRoute: String): String =
    "$baseRoute?focus={focus}"

/**
 * Reads the current `focus` nav argument. Returns null when no
 * argument was passed or it is blank.
 */
fun NavBackStackEntry.settingsFocus(): String? =
    getStringArgOr("focus", "").ifBlank { null }

private fun browseDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        BrowseScreen(navController)
    }

private fun recentlyAddedDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        RecentlyAddedScreen(navController)
    }

private fun discoveryShelfDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val shelfKey = backStackEntry.getStringArgOr("shelfKey", "")
        val title = backStackEntry.getStringArgOr("title", "")
        DiscoveryShelfDetailScreen(navController, shelfKey, title)
    }

/**
 * Both arguments pass through `Screen.decodeViewerArg` before reaching the screen, including the
 * defaults.
 */
private fun searchDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val filter = Screen.decodeViewerArg(backStackEntry.getStringArgOr("filter", "All"))
        val query = Screen.decodeViewerArg(backStackEntry.getStringArgOr("query", ""))
        SearchScreen(navController, filter, query)
    }

private fun libraryDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        LibraryScreen(navController)
    }

private fun statisticsDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        StatisticsScreen(navController)
    }

private fun activityHistoryDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        ActivityHistoryScreen(navController)
    }

private fun listeningCalendarDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val allStreaks = backStackEntry.getStringArgOr("allStreaks", "") == "true"
        // Zero days / empty date mean "not set".
        val streakDays = backStackEntry.getIntArgOr("streakDays", 0).takeIf { it > 0 }
        val endDate = backStackEntry.getStringArgOr("endDate", "").takeIf { it.isNotEmpty() }
        ListeningCalendarScreen(
            navController,
            streakDays = streakDays,
            endDate = endDate,
            allStreaks = allStreaks,
        )
    }

/**
 * Decoding order example: "50%2F" is escaped as "50%252F" and decodes back to "50%2F". If `%25`
 * ran first, the result would be "50/".
 */
private fun playerDirDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val raw = backStackEntry.getStringArgOr("dir", "")
        // Undo the manual escaping of the directory path; `%25` goes last so
        // a literal percent is not decoded twice.
        val decoded = raw
            .replace("%3D", "=")
            .replace("%26", "&")
            .replace("%23", "#")
            .replace("%3F", "?")
            .replace("%2F", "/")
            .replace("%20", " ")
            .replace("%25", "%")
        PlayerScreen(navController, dirPath = decoded.takeIf { it.isNotBlank() })
    }

private fun playerDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val bookId = backStackEntry.getIntArgOr("bookId", 0)
        // A negative start position means none was passed.
        val startPosition = backStackEntry.getLongArgOr("startPosition", -1L).takeIf { it >= 0L }
        PlayerScreen(navController, bookId, startPosition = startPosition)
    }

/**
 * `bookId` has no default, so every player route must supply it. The -1 default for
 * `startPosition` matches the `>= 0` check that turns it into null.
 */
private val PLAYER_NAV_ARGS = listOf(
    navArgument("bookId") { type = NavType.IntType },
    navArgument("startPosition") {
        type = NavType.LongType
        defaultValue = -1L
    },
)

/**
 * The defaults here must stay equal to the fallbacks in `searchDestination` so an omitted argument
 * and a default one read the same.
 */
private val SEARCH_NAV_ARGS = listOf(
    navArgument("filter") {
        type = NavType.StringType
        defaultValue = "All"
        nullable = true
    },
    navArgument("query") {
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
)

/**
 * Both arguments are required. The "" fallbacks in `discoveryShelfDestination` apply only if the
 * entry lacks them.
 */
private val DISCOVERY_SHELF_NAV_ARGS = listOf(
    navArgument("shelfKey") { type = NavType.StringType },
    navArgument("title") { type = NavType.StringType },
)

private val PLAYER_DIR_NAV_ARGS = listOf(
    navArgument("dir") {
        type = NavType.StringType
        // An empty `dir` decodes to blank and reaches the player as a null `dirPath`.
        defaultValue = ""
        nullable = true
    },
)

private val LISTENING_CALENDAR_NAV_ARGS = listOf(
    navArgument("streakDays") {
        type = NavType.IntType
        // A default of 0 is what the calendar destination maps to a null `streakDays`, so 0 cannot
        // be passed as a real value.
        defaultValue = 0
    },
    navArgument("endDate") {
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
    navArgument("allStreaks") {
        // This is a string, not a boolean. Only the exact text "true" enables all streaks, and the
        // empty default reads as false.
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
)
