package com.draroren.librarian.badges

import kotlinx.coroutines.flow.first

/**
 * Wraps BadgeV2Service and sends a notification for every badge
 * that was newly earned while handling an event.
 */
class NotifyingBadgeV2Service(
    private val repo: BadgeRepository,
    private val evaluator: BadgeEvaluator,
    private var notificationBridge: BadgeNotificationBridge? = null
) {
    
    private val baseService = BadgeV2Service(repo, evaluator)
    
    fun setNotificationBridge(bridge: BadgeNotificationBridge) {
        this.notificationBridge = bridge
    }
    
    suspend fun onSessionEnded(session: SessionSummary) {
        // This snapshot is taken before the base service runs, so badges earned earlier never show
        // up as new.
        val oldBadges = repo.state.first()
        
        // Let the base service handle the session
        baseService.onSessionEnded(session)
        
        // Badges are matched by id only, so a badge present in both snapshots is never notified
        // again.
        val newBadges = repo.state.first()
        
        // Send notifications for newly earned badges
        val newEarnedBadges = newBadges.earned.filter { newBadge ->
            !oldBadges.earned.any { oldBadge -> oldBadge.id == newBadge.id }
        }
        
        // With no bridge set, new badges are dropped rather than held, and are not announced when
        // a bridge is attached later.
        newEarnedBadges.forEach { badge ->
            notificationBridge?.onBadgeEarned(badge)
        }
    }
    
    suspend fun onBookFinished(finishedAtEpochMs: Long) {
        val oldBadges = repo.state.first()
        
        // Let the base service handle the finished book
        baseService.onBookFinished(finishedAtEpochMs)
        
        val newBadges = repo.state.first()
        
        // Send notifications for newly earned badges
        val newEarnedBadges = newBadges.earned.filter { newBadge ->
            !oldBadges.earned.any { oldBadge -> oldBadge.id == newBadge.id }
        }
        
        newEarnedBadges.forEach { badge ->
            notificationBridge?.onBadgeEarned(badge)
        }
    }
}
