/*
 * Turns badge IDs reported by tracking into user notifications. It reads the repository's
 * unnotified badges, keeps those whose IDs were passed in, and sends each one as a system
 * notification and/or an in-app award on a shared flow. A rolling one-hour limit is enforced using
 * timestamps read from settings, and the updated timestamp list is handed to a save callback.
 * Every matched badge is then marked notified.
 */
package com.draroren.librarian.domain.tracking

import com.draroren.librarian.domain.badges.BadgeRepository
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.service.NotificationService
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Domain-layer event bus that bridges the tracking → badge notification flow.
 *
 * Notification logic (rate-limiting, system notifications) lives here.
 */
class BadgeEventBus(
    private val badgeRepository: BadgeRepository,
    private val notificationService: NotificationService,
    private val settings: StateFlow<AppSettings>? = null,
    private val saveNotificationTimestamps: suspend (List<Long>) -> Unit = {},
    private val nowMs: () -> Long = PlatformTime::currentTimeMillis
) {
    companion object {
        private const val TAG = "BadgeEventBus"
        /**
         * One hour in milliseconds; together with the next constant it allows at most 3
         * notifications in any trailing hour.
         */
        private const val NOTIFICATION_WINDOW_MS = 60 * 60 * 1000L
        private const val MAX_NOTIFICATIONS_PER_WINDOW = 3
    }

    // With no replay, only collectors active at emit time see an award; the 16-slot buffer lets
    // emit return without suspending while collectors lag.
    private val _badgeAwards = MutableSharedFlow<BadgeAward>(replay = 0, extraBufferCapacity = 16)
    val badgeAwards: SharedFlow<BadgeAward> = _badgeAwards.asSharedFlow()

    /**
     * Called when badges have been earned from an event.
     * Queries the unnotified queue and sends in-app awards + system notifications.
     */
    suspend fun onBadgesEarnedFromEvent(badgeIds: List<Int>) {
        if (badgeIds.isEmpty()) return

        try {
            val unnotified = badgeRepository.getUnnotifiedBadges().getOrElse { e ->
                Napier.w("Failed to check unnotified badges: ${e.message}", tag = TAG)
                // Returns before marking anything, so the badges stay unnotified for a later call.
                return
            }
            val newlyEarned = unnotified.badges.filter { it.id in badgeIds }

            if (newlyEarned.isEmpty()) return

            val currentSettings = settings?.value
            val shouldShowInApp = currentSettings?.showInAppBadgeNotifications ?: true

            val hasSystemPermission = notificationService.isPermissionGranted()

            val now = nowMs()

            val windowStart = now - NOTIFICATION_WINDOW_MS
            // Without settings the history is empty and the full budget of 3 applies. Example:
            // timestamps at now-10min and now-2h leave one recent entry, so the budget is 2.
            val recentTimestamps = currentSettings?.badgeNotificationTimestamps?.filter { it > windowStart } ?: emptyList()
            val remainingBudget = (MAX_NOTIFICATIONS_PER_WINDOW - recentTimestamps.size).coerceAtLeast(0)
            // Badges beyond the budget are dropped here and are not queued.
            val badgesToNotify = newlyEarned.take(remainingBudget)

            for (badge in badgesToNotify) {
                val systemSent = sendSystemNotification(badge)

                // In-app is shown only if the setting allows it and either no system notification
                // went out or permission was missing at the start of the call.
                val shouldShowInAppForThis = shouldShowInApp &&
                        (!systemSent || !hasSystemPermission)
                if (shouldShowInAppForThis) {
                    _badgeAwards.emit(BadgeAward(badge))
                }

                Napier.i("Badge notification: ${badge.name} (inApp=$shouldShowInAppForThis, system=$systemSent)", tag = TAG)
            }

            // Persist updated timestamps after notifications fire
            val allTimestamps = recentTimestamps + List(badgesToNotify.size) { now }
            saveNotificationTimestamps(allTimestamps)

            // Marks all matched badges, including those cut by the budget.
            badgeRepository.markBadgesNotified(newlyEarned.map { it.id })
            Napier.i("Handled ${newlyEarned.size} newly earned badges; notified ${badgesToNotify.size}", tag = TAG)
        } catch (e: Exception) {
            Napier.w("Failed to check unnotified badges: ${e.message}", tag = TAG)
        }
    }

    // Returns true only when showNotification completes after a passing permission check;
    // exceptions are logged and returned as false, so the caller falls back to an in-app award.
    private fun sendSystemNotification(badge: Badge): Boolean {
        return try {
            if (!notificationService.isPermissionGranted()) {
                return false
            }

            notificationService.showNotification(
                title = "Badge Earned: ${badge.name}",
                message = badge.description
            )
            true
        } catch (e: Exception) {
            Napier.w("Failed to send system notification: ${e.message}", tag = TAG)
            false
        }
    }
}
