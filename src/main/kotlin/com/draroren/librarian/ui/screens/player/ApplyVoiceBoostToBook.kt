/*
 * Saves the app's current voice boost setting onto one book and reports the change for syncing.
 * apply reloads the stored copy, changes only voiceBoost and lastUpdatedAt, saves it locally, then
 * queues an event with the playback position. Failures other than cancellation are logged instead
 * of being passed to the caller.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

internal class ApplyVoiceBoostToBook(
    private val model: PlayerViewModel,
    private val book: Book,
    private val settings: AppSettings,
    private val info: PlaybackInfo,
) {
    suspend fun apply() {
        val tag = "PlayerVM"
        val operation = "applyVoiceBoostToBook"
        try {
            // Read the stored book from the repository, falling back to the given one
            val dbBook = model.bookRepository.getBook(book.id).getOrNull() ?: book
            // The stored copy is used as the base, so its other fields are kept rather than
            // replaced by the passed-in book.
            val updated = dbBook.copy(
                voiceBoost = settings.voiceBoost,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )
            // If saving throws, control jumps to the catch and the voice boost event is never
            // queued.
            model.bookRepository.updateBookLocally(updated)
            // Queue the change through EventSyncManager, if one is present
            model.eventSyncManager?.queueVoiceBoostChanged(
                book.id,
                info.totalBookPositionMs,
                settings.voiceBoost,
                book.contentPath,
                book
            )
        } catch (t: Throwable) {
            // Rethrown so that cancelling the calling coroutine is not turned into a logged error.
            if (t is CancellationException) throw t
            Napier.e("$operation failed: ${t.message}", t, tag)
        }
    }
}
