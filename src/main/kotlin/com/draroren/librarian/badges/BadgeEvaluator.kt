/*
 * Contract for computing badge outcomes from current badge state after a session or a finished
 * book.
 */
package com.draroren.librarian.badges

interface BadgeEvaluator {
  fun evaluate(session: SessionSummary, current: UserBadgesState): EvaluationResult
  fun onBookFinished(finishedAtEpochMs: Long, current: UserBadgesState): EvaluationResult
}
