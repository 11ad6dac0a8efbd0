/*
 * Calls the manager's clearProcessed; the CoroutineScope receiver goes unused, so the work runs in
 * the caller's coroutine.
 */
package com.draroren.librarian.ui.screens.contributions

import com.draroren.librarian.domain.contributions.PendingContributionsManager

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.clearProcessedContributions(pendingContributionsManager: PendingContributionsManager) {
    pendingContributionsManager.clearProcessed()
}
