package com.draroren.librarian.domain.player

import com.draroren.librarian.domain.model.Book

/**
 * Domain interface for managing audio player state persistence.
 * Handles saving and retrieving the last played book.
 */
interface PlayerStateManager {
    /**
     * Saves the state of the currently playing book.
     *
     * @param book The book being played
     * @param positionMs Current playback position in milliseconds
     */
    suspend fun saveLastPlayedBook(book: Book, positionMs: Long)

    /**
     * Retrieves the last played book's state.
     *
     * @return The last played book state, or null if unavailable
     */
    suspend fun getLastPlayedBook(): PlayerState?

    /**
     * Clears the persisted player state.
     */
    suspend fun clearLastPlayedBook()
}
