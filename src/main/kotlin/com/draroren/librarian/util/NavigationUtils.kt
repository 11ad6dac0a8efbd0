/*
 * Reads typed arguments from a navigation back-stack entry by wrapping its arguments in a
 * SavedStateHandle. Each reader returns the given default when the key is absent or null, or when
 * reading throws.
 */
package com.draroren.librarian.util

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavBackStackEntry

fun NavBackStackEntry.getIntArgument(key: String, defaultValue: Int = 0): Int {
    return try {
        @Suppress("DEPRECATION")
        SavedStateHandle.createHandle(null, arguments).get<Int>(key) ?: defaultValue
    } catch (e: Exception) {
        defaultValue
    }
}

fun NavBackStackEntry.getStringArgument(key: String, defaultValue: String = ""): String {
    return try {
        @Suppress("DEPRECATION")
        SavedStateHandle.createHandle(null, arguments).get<String>(key) ?: defaultValue
    } catch (e: Exception) {
        defaultValue
    }
}
