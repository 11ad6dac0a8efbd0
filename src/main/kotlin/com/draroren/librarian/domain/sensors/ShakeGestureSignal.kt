package com.draroren.librarian.domain.sensors

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ShakeGestureSignal {
    // No replay; one buffered event, older ones dropped so tryEmit never fails
    private val _events = MutableSharedFlow<ShakeGestureEvent>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<ShakeGestureEvent> = _events.asSharedFlow()

    /**
     * Never suspends or fails; with no collectors the event is simply lost, since nothing is
     * replayed.
     */
    fun emit(event: ShakeGestureEvent) {
        _events.tryEmit(event)
    }
}
