/*
 * Lists the user's metadata edits, each on a card that offers actions according to its status. The
 * list comes from PendingContributionsManager's flow. Each button launches a coroutine in the
 * screen's scope that calls the manager, and some of them report the result through a snackbar.
 * Fixed texts come from the cached composable lambdas in ComposableSingletons, reached through the
 * Lambdas alias.
 */
package com.draroren.librarian.ui.screens.contributions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.contributions.ContributionSubmissionOutcome
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.model.ContributionStatus
import com.draroren.librarian.domain.model.PendingContribution
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The alias shortens references to the cached lambdas used by the buttons and top bar.
 */
private typealias Lambdas = ComposableSingletons.PendingContributionsScreenKt

/** Metadata edits waiting for review; retract or dismiss each, clear the reviewed ones. */
@Composable
fun PendingContributionsScreen(
    onBack: () -> Unit,
    pendingContributionsManager: PendingContributionsManager = koinInject(),
) {
    // The list starts empty, so no cards show until the manager's flow first emits.
    val contributions by pendingContributionsManager.pendingContributions.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // The snackbar host state is remembered so its queue of messages survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = Lambdas.titleLambda,
                navigationIcon = { IconButton(onClick = onBack, content = Lambdas.backIconLambda) },
                actions = {
                    TextButton(
                        onClick = { scope.launch { clearProcessedContributions(pendingContributionsManager) } },
                        content = Lambdas.clearReviewedLambda,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Cards are keyed by contribution id, so a removed contribution drops its own card
            // without disturbing the others.
            items(contributions, key = { it.id }) { contribution ->
                ContributionCard(
                    contribution = contribution,
                    onRetract = {
                        scope.launch {
                            // The snackbar is shown only after retractContribution returns.
                            pendingContributionsManager.retractContribution(contribution.id)
                            snackbarHostState.showSnackbar("Edit retracted and local changes reversed")
                        }
                    },
                    onDelete = { scope.launch { pendingContributionsManager.removeContribution(contribution.id) } },
                    onSubmit = {
                        scope.launch {
                            // Submission is made by the card's book id, not its contribution id.
                            // Because the when is exhaustive over the outcome enum, a new outcome
                            // must get a message here before the code compiles.
                            val message = when (pendingContributionsManager.submitLocalEdits(contribution.bookId)) {
                                ContributionSubmissionOutcome.SUBMITTED -> getString("book_details_submitted_snackbar")
                                ContributionSubmissionOutcome.QUEUED_FOR_RETRY -> getString("book_details_edit_queued_snackbar")
                                ContributionSubmissionOutcome.LOCAL_ONLY -> getString("book_details_edit_saved_locally_snackbar")
                                ContributionSubmissionOutcome.NO_CHANGES -> getString("book_details_no_edits_to_submit_snackbar")
                            }
                            // showSnackbar suspends until the message is dismissed. Messages from
                            // taps that overlap wait their turn, because the host shows one at a
                            // time.
                            snackbarHostState.showSnackbar(message)
                        }
                    },
                )
            }
        }
    }
}

/** The strings.properties key of a contribution's status label. */
private fun contributionStatusKey(status: ContributionStatus): String = when (status) {
    // This when is exhaustive, so any new ContributionStatus needs its own label key here.
    ContributionStatus.LOCAL_ONLY -> "pending_contributions_status_local_only"
    ContributionStatus.PENDING_UPLOAD -> "pending_contributions_status_pending_upload"
    ContributionStatus.SUBMITTED -> "pending_contributions_status_submitted"
    ContributionStatus.APPROVED -> "pending_contributions_status_approved"
    ContributionStatus.REJECTED -> "pending_contributions_status_rejected"
}

/** Book, status, and each changed field as old → new. */
@Composable
fun ContributionCard(
    contribution: PendingContribution,
    onRetract: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: () -> Unit = {},
) {
    // The card spans the width with 16 dp side margins, and contributions are spaced 8 dp apart by
    // the list.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(contribution.bookTitle, style = MaterialTheme.typography.titleMedium)
            // The status label is looked up through its key rather than by the enum name.
            Text(getString(contributionStatusKey(contribution.status)), style = MaterialTheme.typography.labelMedium)
            // A null old or new value is shown as a dash. For example, narrator changing from null
            // to "Rupert Degas" renders as "narrator: — → Rupert Degas".
            contribution.changes.forEach { (field, change) ->
                Text("$field: ${change.originalValue ?: "—"} → ${change.newValue ?: "—"}", style = MaterialTheme.typography.bodySmall)
            }
            // Reviewer notes appear only when the contribution has them.
            contribution.reviewerNotes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row {
                // Approved and rejected contributions count as reviewed.
                val reviewed = contribution.status == ContributionStatus.APPROVED || contribution.status == ContributionStatus.REJECTED
                // Edits kept on this device only are sent to the server on request.
                if (contribution.status == ContributionStatus.LOCAL_ONLY) {
                    // Submit appears only for LOCAL_ONLY edits.
                    TextButton(onClick = onSubmit, content = Lambdas.submitLambda)
                }
                // Retract is hidden once a contribution is reviewed. LOCAL_ONLY, PENDING_UPLOAD
                // and SUBMITTED contributions can still be retracted.
                if (!reviewed) TextButton(onClick = onRetract, content = Lambdas.retractLambda)
                // Dismiss shows for every status and removes the contribution through the manager.
                TextButton(onClick = onDelete, content = Lambdas.dismissLambda)
            }
        }
    }
}
