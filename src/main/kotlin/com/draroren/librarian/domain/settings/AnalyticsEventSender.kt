/*
 * Wraps one event type and its metadata so each suspend call stamps the current time, builds a
 * ClientEventDto and passes it to the repository.
 */
package com.draroren.librarian.domain.settings

import com.draroren.librarian.data.remote.dto.ClientEventDto
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.util.PlatformTime

/**
 * Sends a [ClientEventDto] through the remote repository.
 * Exceptions are swallowed — analytics is best-effort.
 */
internal class AnalyticsEventSender(
    private val eventType: String,
    private val metadata: Map<String, String>,
    private val remoteRepo: BookRepository,
) {
    /**
     * The timestamp is read per call, not at construction, so a reused sender stamps each event
     * anew.
     */
    suspend operator fun invoke() {
        try {
            remoteRepo.sendClientEvent(
                ClientEventDto(
                    eventType = eventType,
                    timestamp = PlatformTime.currentTimeMillis(),
                    metadata = metadata,
                )
            )
        } catch (e: Exception) { /* best-effort */ }
    }
}
