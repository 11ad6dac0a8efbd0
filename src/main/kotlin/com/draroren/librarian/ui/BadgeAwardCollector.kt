package com.draroren.librarian.ui

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.tracking.BadgeAward

import kotlinx.coroutines.flow.FlowCollector

/**
 * Plain [FlowCollector] that writes the badge of each [BadgeAward]
 * emission into the current badge award state.
 */
internal class BadgeAwardCollector(
    private val currentBadgeAward: MutableState<Badge?>,
) : FlowCollector<BadgeAward> {
    override suspend fun emit(value: BadgeAward) {
        // Each emission overwrites the previous badge, so an award arriving before the last one is
        // shown replaces it.
        currentBadgeAward.value = value.badge
    }
}
