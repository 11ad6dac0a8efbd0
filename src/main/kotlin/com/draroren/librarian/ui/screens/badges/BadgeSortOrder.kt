/*
 * The two orders in which the badge list can be sorted.
 */
package com.draroren.librarian.ui.screens.badges

enum class BadgeSortOrder {
    PROGRESSION,
    RECENTLY_EARNED
}
