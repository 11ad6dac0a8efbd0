/*
 * Broadcasts favorite toggles to all current collectors of events, with emit packing its arguments
 * into one FavoriteChangedEvent.
 */
package com.draroren.librarian.domain.favorites

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class FavoritesEventBus {
    /**
     * With no replay, late collectors miss earlier events, and the 16 extra slots let emit return
     * at once until that many wait on slow collectors.
     */
    private val _events = MutableSharedFlow<FavoriteChangedEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<FavoriteChangedEvent> = _events.asSharedFlow()

    suspend fun emit(type: FavoriteItemType, id: Int, isFavorite: Boolean) {
        _events.emit(FavoriteChangedEvent(type, id, isFavorite))
    }
}
