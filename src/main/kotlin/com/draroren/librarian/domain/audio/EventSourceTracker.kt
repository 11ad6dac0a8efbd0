/*
 * Keeps one process-wide record of where the latest media event came from. setSource records it,
 * and consumeSource returns it once and resets it to APP.
 */
package com.draroren.librarian.domain.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global source tracker for media events
 */
object EventSourceTracker {
    private val _lastSource = MutableStateFlow(EventSource.APP)
    val lastSource: StateFlow<EventSource> = _lastSource.asStateFlow()

    fun setSource(source: EventSource) {
        _lastSource.value = source
    }

    fun consumeSource(): EventSource {
        val current = _lastSource.value
        // Reset to APP after consuming
        _lastSource.value = EventSource.APP
        return current
    }
}
