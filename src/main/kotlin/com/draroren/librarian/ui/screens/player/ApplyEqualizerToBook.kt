/*
 * Saves the app's current equalizer settings onto one book and reports the change for syncing.
 * apply reloads the stored copy, stamps it with the settings and the current time, saves it
 * locally, then queues an event. Any failure other than cancellation is logged, not thrown, so
 * callers only ever see cancellation.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

internal class ApplyEqualizerToBook(
    private val model: PlayerViewModel,
    private val book: Book,
    private val settings: AppSettings,
    private val info: PlaybackInfo,
) {
    suspend fun apply() {
        val tag = "PlayerVM"
        val operation = "applyEqualizerToBook"
        try {
            // Read the stored book from the repository, falling back to the given one
            val dbBook = model.bookRepository.getBook(book.id).getOrNull() ?: book
            // Only the equalizer field and the timestamp change; all other fields come from the
            // stored copy, not from the book passed in.
            val updated = dbBook.copy(
                equalizerSettings = settings.equalizerSettings,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )
            // The save comes before queuing, so if it throws, no event is queued.
            model.bookRepository.updateBookLocally(updated)
            // Queue the change through EventSyncManager, if one is present
            model.eventSyncManager?.queueEqChanged(
                book.id,
                info.totalBookPositionMs,
                settings.equalizerSettings,
                book.contentPath,
                book
            )
        } catch (t: Throwable) {
            // Catching Throwable would also catch cancellation, so it is rethrown to let the
            // coroutine stop normally.
            if (t is CancellationException) throw t
            Napier.e("$operation failed: ${t.message}", t, tag)
        }
    }
}
