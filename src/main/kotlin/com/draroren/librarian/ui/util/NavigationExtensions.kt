package com.draroren.librarian.ui.util

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import io.github.aakira.napier.Napier

/**
 * Extension functions for safely retrieving typed arguments from
 * [NavBackStackEntry] in Compose Navigation destination handlers.
 *
 * Delegates to the central [getStringArg], [getIntArg], [getLongArg], and
 * [getBooleanArg] functions in NavArgumentExtensions.kt.
 *
 * Usage inside a `composable(route = "...", arguments = listOf(...))` block:
 * ```kotlin
 * composable(
 *     route = "bookShelf/{bookId}",
 *     arguments = listOf(navArgument("bookId") { type = NavType.IntType })
 * ) { backStackEntry ->
 *     val bookId = backStackEntry.getIntArg("bookId")
 * }
 * ```
 */

// Standard NavType-to-Kotlin type mapping for each accessor:
// String  -> getStringArgOr(name, default)
// Int     -> getIntArgOr(name, default)
// Long    -> getLongArgOr(name, default)
// Boolean -> getBooleanArgOr(name, default)

/**
 * Get a String argument from this [NavBackStackEntry] with a default value.
 *
 * @param name Argument name
 * @param defaultValue Value to return if argument is missing
 * @return Argument value or defaultValue if not present
 */
fun NavBackStackEntry.getStringArgOr(name: String, defaultValue: String): String {
    // A missing argument, a failed read and an argument stored as null all fall back to
    // defaultValue.
    return getStringArg(name) ?: defaultValue
}

/**
 * Get an Int argument from this [NavBackStackEntry] with a default value.
 *
 * @param name Argument name
 * @param defaultValue Value to return if argument is missing
 * @return Argument value or defaultValue if not present
 */
fun NavBackStackEntry.getIntArgOr(name: String, defaultValue: Int): Int {
    // Only null falls back, so a stored 0 is returned as is.
    return getIntArg(name) ?: defaultValue
}

/**
 * Get a Long argument from this [NavBackStackEntry] with a default value.
 *
 * @param name Argument name
 * @param defaultValue Value to return if argument is missing
 * @return Argument value or defaultValue if not present
 */
fun NavBackStackEntry.getLongArgOr(name: String, defaultValue: Long): Long {
    return getLongArg(name) ?: defaultValue
}

/**
 * Get a Boolean argument from this [NavBackStackEntry] with a default value.
 *
 * @param name Argument name
 * @param defaultValue Value to return if argument is missing
 * @return Argument value or defaultValue if not present
 */
fun NavBackStackEntry.getBooleanArgOr(name: String, defaultValue: Boolean): Boolean {
    return getBooleanArg(name) ?: defaultValue
}

/** Wraps navigate() to catch IllegalArgumentException from unknown routes. */
fun NavController.safeNavigate(route: String) {
    // Only IllegalArgumentException is caught; any other exception from navigate still reaches the
    // caller.
    try {
        navigate(route)
    } catch (e: IllegalArgumentException) {
        // Only the message is logged, not the exception, so no stack trace is recorded.
        Napier.e("Failed to navigate to '$route': ${e.message}", tag = "Navigation")
    }
}

/** Wraps navigate() with builder to catch IllegalArgumentException from unknown routes. */
fun NavController.safeNavigate(route: String, builder: NavOptionsBuilder.() -> Unit) {
    try {
        navigate(route, builder)
    } catch (e: IllegalArgumentException) {
        Napier.e("Failed to navigate to '$route': ${e.message}", tag = "Navigation")
    }
}
