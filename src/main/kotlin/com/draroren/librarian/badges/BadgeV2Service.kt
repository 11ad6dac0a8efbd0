/*
 * Turns a finished session or finished book into badge updates: it reads the repository's current
 * state, asks the evaluator for progress and newly earned badges, and writes back only the lists
 * that are non-empty.
 */
package com.draroren.librarian.badges

import kotlinx.coroutines.flow.first

class BadgeV2Service(
    private val repo: BadgeRepository,
    private val evaluator: BadgeEvaluator
) {
    suspend fun onSessionEnded(session: SessionSummary) {
        // first() takes one snapshot of the state flow and then stops collecting, so the
        // evaluation sees the state as of this call.
        val state = repo.state.first()
        val r = evaluator.evaluate(session, state)
        if (r.progress.isNotEmpty()) repo.updateProgress(r.progress)
        if (r.earned.isNotEmpty()) repo.applyEarned(r.earned)
    }
    suspend fun onBookFinished(finishedAtEpochMs: Long) {
        val state = repo.state.first()
        val r = evaluator.onBookFinished(finishedAtEpochMs, state)
        if (r.progress.isNotEmpty()) repo.updateProgress(r.progress)
        if (r.earned.isNotEmpty()) repo.applyEarned(r.earned)
    }
}
