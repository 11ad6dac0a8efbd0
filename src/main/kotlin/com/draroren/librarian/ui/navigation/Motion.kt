package com.draroren.librarian.ui.navigation

/** Animation durations, in milliseconds, for navigation transitions. */
object Motion {
    const val MEDIUM = 300
}
