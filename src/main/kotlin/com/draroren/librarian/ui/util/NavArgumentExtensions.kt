package com.draroren.librarian.ui.util

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavBackStackEntry

/**
 * Extension functions for safely retrieving typed arguments from
 * [NavBackStackEntry] in Compose Navigation destination handlers.
 *
 * Uses [SavedStateHandle.createHandle] to create a temporary SavedStateHandle
 * wrapping the back stack entry's arguments bundle.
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

/**
 * Get a String argument from this [NavBackStackEntry].
 *
 * Creates a temporary [SavedStateHandle] wrapping this entry's arguments.
 * Any failure while reading the value yields null.
 *
 * @param name Argument name
 * @return Argument value or null if not present or not readable
 */
fun NavBackStackEntry.getStringArg(name: String): String? = try {
    // There is no default state; the handle holds only this entry's arguments.
    val handle = SavedStateHandle.createHandle(
        null,
        arguments
    )
    // The value type comes from the function's declared return type. Any exception from building
    // the handle or reading the value is swallowed and gives null.
    handle[name]
} catch (e: Exception) {
    null
}

/**
 * Get an Int argument from this [NavBackStackEntry].
 *
 * Creates a temporary [SavedStateHandle] wrapping this entry's arguments.
 * Any failure while reading the value yields null.
 *
 * @param name Argument name
 * @return Argument value or null if not present or not readable
 */
fun NavBackStackEntry.getIntArg(name: String): Int? = try {
    val handle = SavedStateHandle.createHandle(
        null,
        arguments
    )
    // A missing name also gives null, so callers cannot tell absence from a read failure.
    handle[name]
} catch (e: Exception) {
    null
}

/**
 * Get a Long argument from this [NavBackStackEntry].
 *
 * Creates a temporary [SavedStateHandle] wrapping this entry's arguments.
 * Any failure while reading the value yields null.
 *
 * @param name Argument name
 * @return Argument value or null if not present or not readable
 */
fun NavBackStackEntry.getLongArg(name: String): Long? = try {
    val handle = SavedStateHandle.createHandle(
        null,
        arguments
    )
    handle[name]
} catch (e: Exception) {
    null
}

/**
 * Get a Boolean argument from this [NavBackStackEntry].
 *
 * Creates a temporary [SavedStateHandle] wrapping this entry's arguments.
 * Any failure while reading the value yields null.
 *
 * @param name Argument name
 * @return Argument value or null if not present or not readable
 */
fun NavBackStackEntry.getBooleanArg(name: String): Boolean? = try {
    val handle = SavedStateHandle.createHandle(
        null,
        arguments
    )
    handle[name]
} catch (e: Exception) {
    null
}
