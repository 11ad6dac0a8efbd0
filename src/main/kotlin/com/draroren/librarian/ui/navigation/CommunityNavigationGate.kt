/*
 * Keeps two independent request flags, one for recommendations and one for messages, each exposed
 * read-only as a state flow; a request sets its flag true and the matching consume resets only
 * that flag.
 */
package com.draroren.librarian.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ## CommunityNavigationGate
 * Shared navigation signals for opening recommendations and messages.
 */
class CommunityNavigationGate {
    /**
     * A state flow skips equal values, so a second request before the consume emits nothing new.
     */
    private val _openRecommendationsRequested = MutableStateFlow(false)
    val openRecommendationsRequested = _openRecommendationsRequested.asStateFlow()

    private val _openMessagesRequested = MutableStateFlow(false)
    val openMessagesRequested = _openMessagesRequested.asStateFlow()

    fun requestOpenMessages() {
        _openMessagesRequested.value = true
    }

    fun consumeOpenMessagesRequest() {
        _openMessagesRequested.value = false
    }

    fun requestOpenRecommendations() {
        _openRecommendationsRequested.value = true
    }

    fun consumeOpenRecommendationsRequest() {
        _openRecommendationsRequested.value = false
    }
}
