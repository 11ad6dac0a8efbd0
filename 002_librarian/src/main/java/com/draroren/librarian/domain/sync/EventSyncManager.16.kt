package com.draroren.librarian.domain.sync

import com.draroren.librarian.data.remote.dto.BadgeEarnedDto
import com.draroren.librarian.data.remote.dto.ListeningEventDto
import com.draroren.librarian.data.remote.dto.SyncMessageSummaryDto
import com.draroren.librarian.data.remote.dto.SyncNotificationSummaryDto
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventOrigin
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.tracking.BadgeEventBus

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.MutableSharedFlow

import java.util.concurrent.CancellationException

class EventSyncManager(
  private val settingsManager: SettingsManager,
  private val badgeEventBus: BadgeEventBus?,
  private val backendManager: BackendManager?,
  private val communityRepository: CommunityRepository?,
  private val messageRepository: MessageRepository?,
) : SyncStatusProvider {

  private val _remotePositionUpdates = MutableSharedFlow<DevicePosition>()
  private val _remoteBookmarks = MutableSharedFlow<SyncBookmark>()

  private fun emitRemotePosition(dto: ListeningEventDto) {
    // The event timestamp is passed as its decimal string, e.g. 1700000000000L becomes
    // "1700000000000".
    _remotePositionUpdates.tryEmit(
      DevicePosition(
        bookId = dto.bookId,
        deviceId = dto.deviceId,
        null,
        positionMs = dto.positionMs,
        lastSeenChapterIndex = dto.metadata.chapterIndex,
        lastSeenChapterName = dto.metadata.chapterName,
        lastUpdatedAt = dto.timestampMs.toString(),
      )
    )
  }

  private fun emitRemoteBookmark(dto: ListeningEventDto) {
    // Bookmark events without a bookmark id are dropped.
    val bookmarkId = dto.metadata.bookmarkId ?: return
    // Only BOOKMARK_DELETE marks the bookmark deleted. Any other event type is emitted as an add
    // or update.
    _remoteBookmarks.tryEmit(
      SyncBookmark(
        id = bookmarkId,
        bookId = dto.bookId,
        positionMs = dto.positionMs,
        note = dto.metadata.bookmarkNote,
        lastUpdatedAt = dto.timestampMs.toString(),
        isDeleted = dto.eventType == EventType.BOOKMARK_DELETE,
      )
    )
  }

  /**
   * Apply default settings from DEFAULT_SETTINGS_CHANGED events.
   */
  private suspend fun applyRemoteDefaultSettings(metadata: EventMetadata) {
    try {
      // Each default is optional, and an absent field keeps the current setting. All three share
      // one try, so if one update throws, the ones after it are skipped.
      metadata.defaultPlaybackSpeed?.let { speed ->
        settingsManager.updateDefaultPlaybackSpeed(speed)
      }
      metadata.defaultEqualizerSettings?.let { equalizer ->
        settingsManager.updateEqualizerSettings(equalizer)
      }
      metadata.defaultVoiceBoost?.let { gain ->
        settingsManager.updateVoiceBoost(gain)
      }
      Napier.d("Applied remote default settings from DEFAULT_SETTINGS_CHANGED event", tag = "EventSyncManager")
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Napier.w("Failed to apply remote default settings", e, tag = "EventSyncManager")
    }
  }

  private suspend fun notifyBadges(badges: List<BadgeEarnedDto>) {
    // An empty list neither logs nor notifies the bus.
    if (badges.isEmpty()) return
    Napier.i("Badges earned: ${badges.map { it.name }}", tag = "EventSyncManager")
    badgeEventBus?.onBadgesEarnedFromEvent(badges.map { it.id })
  }

  /**
   * Title and author come from the metadata fallback fields.
   */
  private fun ListeningEvent.toDto(): ListeningEventDto =
    ListeningEventDto(
      id = id,
      bookId = bookId,
      bookPath = metadata.bookPath,
      bookTitle = metadata.fallbackTitle,
      bookAuthor = metadata.fallbackAuthor,
      eventType = eventType,
      timestampMs = timestampMs,
      positionMs = positionMs,
      metadata = metadata,
      deviceId = deviceId,
      timezone = timezone,
      createdAt = createdAt,
      migratedFrom = migratedFrom,
      migrationSourceId = migrationSourceId,
    )

  /**
   * Events built from a DTO are always marked SYNCED with REMOTE origin. Title and author are
   * folded back into the metadata.
   */
  private fun ListeningEventDto.toDomain(): ListeningEvent =
    ListeningEvent(
      id = id,
      bookId = bookId,
      eventType = eventType,
      timestampMs = timestampMs,
      positionMs = positionMs,
      metadata = withBookIdentity(metadata, bookTitle, bookAuthor),
      deviceId = deviceId,
      timezone = timezone,
      syncStatus = SyncStatus.SYNCED,
      createdAt = createdAt,
      syncedAt = syncedAt,
      origin = EventOrigin.REMOTE,
      migratedFrom = migratedFrom,
      migrationSourceId = migrationSourceId,
    )

  /**
   * Migrate a single global sync cursor to a per-backend map for the
   * primary backend.
   */
  private suspend fun migratePerBackendCursors() {
    val settings = settingsManager.settings.value

    // Only migrate if per-backend map is empty but legacy field is set
    if (settings.lastEventSyncTimestamps.isNotEmpty()) return

    val legacyCursor = settings.lastEventSyncTimestamp
    // Zero is treated as "never synced", so there is no cursor to carry over.
    if (legacyCursor == 0L) return

    // Without a primary backend nothing is written, so the map stays empty and migration is
    // retried on the next call.
    val defaultBackendId = backendManager?.primaryBackend()?.id ?: return
    Napier.i(
      "Migrating sync cursor $legacyCursor to per-backend map for $defaultBackendId",
      tag = "EventSyncManager"
    )
    settingsManager.updateLastEventSyncTimestamps(
      mapOf(defaultBackendId to legacyCursor)
    )
  }

  private suspend fun syncMessages(summary: SyncMessageSummaryDto) {
    // With no message repository, the summary is ignored. Failures are only logged, so the
    // caller's sync continues.
    val repo = messageRepository ?: return
    try {
      repo.onSyncSummary(summary)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Napier.w("Failed to sync messages", e, tag = "EventSyncManager")
    }
  }

  private suspend fun syncCommunityNotifications(summary: SyncNotificationSummaryDto) {
    // Same handling as messages: absent repository skips, and failures are logged and swallowed.
    val repo = communityRepository ?: return
    try {
      repo.onSyncSummary(summary)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Napier.w("Failed to sync community notifications", e, tag = "EventSyncManager")
    }
  }
}
