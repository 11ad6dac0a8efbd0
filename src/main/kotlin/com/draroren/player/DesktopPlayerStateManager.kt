/*
 * Keeps the most recently played book and its playback position across desktop sessions in the
 * Java Preferences user node. saveLastPlayedBook writes six keys, getLastPlayedBook reads them
 * back into a PlayerState, and clearLastPlayedBook removes them. All three methods share one
 * preferences node and the key names in the companion object. The stored book id acts as the
 * presence marker: a missing id means nothing is saved. Each method catches any Exception and logs
 * it; a failed read returns null.
 */
package com.draroren.player

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player.PlayerState
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.prefs.Preferences

class DesktopPlayerStateManager : PlayerStateManager {
    /**
     * The node is chosen by package, so it is shared with any other code that asks for the node of
     * com.draroren.player.
     */
    private val prefs = Preferences.userNodeForPackage(DesktopPlayerStateManager::class.java)

    companion object {
        private const val KEY_LAST_BOOK_ID = "last_played_book_id"
        private const val KEY_LAST_BOOK_TITLE = "last_played_book_title"
        private const val KEY_LAST_BOOK_AUTHOR = "last_played_book_author"
        private const val KEY_LAST_BOOK_PATH = "last_played_book_content_path"
        private const val KEY_LAST_BOOK_POSITION = "last_played_book_position"
        private const val KEY_LAST_BOOK_TIMESTAMP = "last_played_book_timestamp"
    }

    override suspend fun saveLastPlayedBook(book: Book, positionMs: Long) {
        try {
            prefs.putInt(KEY_LAST_BOOK_ID, book.id)
            prefs.put(KEY_LAST_BOOK_TITLE, book.title)
            // A null author or path is stored as an empty string, so a later read returns "" for
            // it, not null.
            prefs.put(KEY_LAST_BOOK_AUTHOR, book.author ?: "")
            prefs.put(KEY_LAST_BOOK_PATH, book.contentPath ?: "")
            prefs.putLong(KEY_LAST_BOOK_POSITION, positionMs)
            // The timestamp records when the save happened, taken from PlatformTime.
            prefs.putLong(KEY_LAST_BOOK_TIMESTAMP, PlatformTime.currentTimeMillis())

            Napier.d("Saved last played book: ${book.title} at position ${positionMs}ms", tag = "DesktopPlayerState")
        } catch (e: Exception) {
            Napier.e("Failed to save last played book: ${e.message}", tag = "DesktopPlayerState")
        }
    }

    override suspend fun getLastPlayedBook(): PlayerState? {
        return try {
            val bookId = prefs.getInt(KEY_LAST_BOOK_ID, -1)
            // getInt returns the -1 default when the key is absent, for example after a clear.
            // That case ends the read here with null.
            if (bookId == -1) {
                Napier.d("No last played book found", tag = "DesktopPlayerState")
                return null
            }

            // A missing title, author or path becomes null in the result. A missing position or
            // timestamp becomes 0.
            val title = prefs.get(KEY_LAST_BOOK_TITLE, null)
            val author = prefs.get(KEY_LAST_BOOK_AUTHOR, null)
            val contentPath = prefs.get(KEY_LAST_BOOK_PATH, null)
            val positionMs = prefs.getLong(KEY_LAST_BOOK_POSITION, 0L)
            val timestamp = prefs.getLong(KEY_LAST_BOOK_TIMESTAMP, 0L)

            val playerState = PlayerState(
                bookId = bookId,
                title = title,
                author = author,
                contentPath = contentPath,
                positionMs = positionMs,
                timestamp = timestamp
            )

            Napier.d("Retrieved last played book: $title at position ${positionMs}ms", tag = "DesktopPlayerState")
            playerState
        } catch (e: Exception) {
            Napier.e("Failed to get last played book: ${e.message}", tag = "DesktopPlayerState")
            null
        }
    }

    override suspend fun clearLastPlayedBook() {
        try {
            // Removing the id is what makes getLastPlayedBook report no saved book.
            prefs.remove(KEY_LAST_BOOK_ID)
            prefs.remove(KEY_LAST_BOOK_TITLE)
            prefs.remove(KEY_LAST_BOOK_AUTHOR)
            prefs.remove(KEY_LAST_BOOK_PATH)
            prefs.remove(KEY_LAST_BOOK_POSITION)
            prefs.remove(KEY_LAST_BOOK_TIMESTAMP)
            prefs.flush()

            Napier.d("Cleared last played book", tag = "DesktopPlayerState")
        } catch (e: Exception) {
            Napier.e("Failed to clear last played book: ${e.message}", tag = "DesktopPlayerState")
        }
    }
}
