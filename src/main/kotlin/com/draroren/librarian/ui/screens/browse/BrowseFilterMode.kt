/*
 * A three-state filter that cycles OFF, REQUIRED, BANNED, then back to OFF.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.runtime.Immutable

@Immutable
enum class BrowseFilterMode {
    OFF,
    REQUIRED,
    BANNED;

    fun next(): BrowseFilterMode = when (this) {
        OFF -> REQUIRED
        REQUIRED -> BANNED
        BANNED -> OFF
    }

    /**
     * Only BANNED adds a minus prefix, so "horror" becomes "-horror".
     */
    fun toTagSpec(tag: String): String = when (this) {
        OFF -> tag
        REQUIRED -> tag
        BANNED -> "-$tag"
    }
}
