package com.draroren.librarian.domain.tracking

import com.draroren.librarian.data.remote.dto.ClientEventDto
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Tracks discrete user actions (one-time events) and sends them to the badging server.
 * Also triggers badge events when server confirms badges were earned.
 */
class ActionTracker(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
    private val badgeEventBus: BadgeEventBus? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    companion object {
        private const val TAG = "ActionTracker"
    }

    /**
     * Track app installation with platform info.
     * Call this only once on first app open.
     */
    fun trackAppInstalled(platform: String) {
        // Track with platform metadata
        send(
            eventType = "app_installed",
            metadata = mapOf("platform" to platform)
        )

        // Also track platform-specific variant
        send(eventType = "app_installed_$platform")
    }

    /**
     * Check if install was tracked, and track it if not.
     * Call this on app launch.
     */
    fun trackInstallIfNeeded(platform: String) {
        // Each call launches its own check. Two quick calls can both see the flag unset. The flag
        // is set once the sends are queued, before they complete, so a failed send is not retried
        // on a later launch.
        scope.launch {
            try {
                val settings = settingsManager.settings.value
                if (!settings.hasTrackedInstall) {
                    trackAppInstalled(platform)
                    settingsManager.updateHasTrackedInstall(true)
                    Napier.d("Tracked first install for platform: $platform", tag = TAG)
                }
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation still stops the coroutine instead of being
                // logged as a failure.
                throw e
            } catch (e: Exception) {
                Napier.w("trackInstallIfNeeded failed: ${e.message}", tag = TAG)
            }
        }
    }

    /**
     * Track book download with book_id and optional title metadata.
     */
    fun trackBookDownloaded(bookId: Int, title: String? = null) {
        // Metadata values are strings, so bookId 42 becomes "42". The title key is left out when
        // it is null.
        val metadata = buildMap {
            put("book_id", bookId.toString())
            title?.let { put("title", it) }
        }

        // Track general download event
        send(eventType = "book_downloaded", metadata = metadata)
    }

    /**
     * Track book started with book_id and optional title metadata.
     */
    fun trackBookStarted(bookId: Int, title: String? = null) {
        val metadata = buildMap {
            put("book_id", bookId.toString())
            title?.let { put("title", it) }
        }

        // Track general started event
        send(eventType = "book_started", metadata = metadata)
    }

    /**
     * Track skin change.
     */
    fun trackSkinChanged(skinId: String) {
        send(
            eventType = "skin_changed",
            metadata = mapOf("skin_id" to skinId)
        )
    }

    /**
     * Track gallery skin download.
     */
    fun trackGallerySkinDownloaded(skinId: String) {
        send(
            eventType = "gallery_skin_downloaded",
            metadata = mapOf("skin_id" to skinId)
        )
    }

    /**
     * Track theme change.
     */
    fun trackThemeChanged(themeId: String? = null) {
        send(
            eventType = "theme_changed",
            metadata = buildMap {
                themeId?.let { put("theme_id", it) }
            }
        )
    }

    /**
     * Track drive mode activation.
     */
    fun trackDriveModeActivated() {
        send(eventType = "drive_mode_activated")
    }

    /**
     * Track bookmark creation.
     */
    fun trackBookmarkCreated(bookId: Int? = null) {
        send(
            eventType = "bookmark_created",
            metadata = buildMap {
                bookId?.let { put("book_id", it.toString()) }
            }
        )
    }

    private fun send(eventType: String, metadata: Map<String, String> = emptyMap()) {
        // Every event runs in its own coroutine on the supervisor scope, so one failure does not
        // cancel the others. The two install events may arrive in either order.
        scope.launch {
            try {
                // The time is read when the coroutine runs, which may be slightly after the call.
                val timestamp = PlatformTime.currentTimeMillis()
                val event = ClientEventDto(
                    eventType = eventType,
                    timestamp = timestamp,
                    metadata = metadata.takeIf { it.isNotEmpty() }
                )

                // Send failures come back through the Result. The surrounding catch only sees
                // exceptions thrown outside it.
                bookRepository.sendClientEvent(event)
                    .onSuccess { response ->
                        Napier.d("Sent action: $eventType", tag = TAG)
                        // If badges were earned, emit an event on the bus
                        if (response.badgesEarned.isNotEmpty()) {
                            val earnedBadgeIds = response.badgesEarned.map { it.badgeId }
                            Napier.i("Badges earned from $eventType: $earnedBadgeIds", tag = TAG)
                            // With no bus, earned badges are only logged.
                            badgeEventBus?.onBadgesEarnedFromEvent(earnedBadgeIds)
                        }
                    }
                    .onFailure { error ->
                        Napier.w("Failed to send action $eventType: ${error.message}", tag = TAG)
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.w("Failed to send action $eventType: ${e.message}", tag = TAG)
            }
        }
    }
}
