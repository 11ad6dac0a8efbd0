/*
 * Holds a pending open-badges request as a boolean state flow; requesting sets it true and
 * consuming resets it.
 */
package com.draroren.librarian.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class BadgeNavigationGate {
    private val _openBadgesRequested = MutableStateFlow(false)
    val openBadgesRequested = _openBadgesRequested.asStateFlow()

    fun requestOpenBadges() {
        _openBadgesRequested.value = true
    }

    /**
     * Must follow handling, or later requests emit nothing new.
     */
    fun consumeOpenBadgesRequest() {
        _openBadgesRequested.value = false
    }
}
