/*
 * Draws one pending contribution, chosen by index, as a ContributionCard inside a lazy list. The
 * retract and delete callbacks each launch a coroutine in the supplied scope and call the manager
 * with the contribution's id. Retract then shows a confirmation snackbar, while delete shows none.
 */
package com.draroren.librarian.ui.screens.contributions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.model.PendingContribution

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PendingContributionItemContent(
    private val items: List<PendingContribution>,
    private val scope: CoroutineScope,
    private val pendingContributionsManager: PendingContributionsManager,
    private val snackbarHostState: SnackbarHostState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // The lazyItemScope is not used, and an index outside items throws.
        val contribution = items[index]
        // Callbacks are cached per scope, manager and contribution
        val onRetract: () -> Unit = remember(scope, pendingContributionsManager, contribution) {
            {
                // The launch returns at once, so tapping never blocks composition, and each tap
                // starts its own coroutine.
                scope.launch {
                    pendingContributionsManager.retractContribution(contribution.id)
                    // This runs only after retractContribution returns normally, so if it throws,
                    // no snackbar appears.
                    snackbarHostState.showSnackbar("Edit retracted and local changes reversed")
                }
            }
        }
        val onDelete: () -> Unit = remember(scope, pendingContributionsManager, contribution) {
            {
                scope.launch {
                    // Delete shows no snackbar and only asks the manager to remove the entry by
                    // id.
                    pendingContributionsManager.removeContribution(contribution.id)
                }
            }
        }
        ContributionCard(
            contribution = contribution,
            onRetract = onRetract,
            onDelete = onDelete
        )
    }
}
