/*
 * Adds completion badges on top of SimpleBadgeEvaluator: each method runs the base evaluator
 * first, then appends its own progress records and badges to the lists the base returned. Per-user
 * counters live as BadgeProgress entries with "metric." ids in UserBadgesState.inProgress; they
 * are looked up by id and written back as new entries on each call. evaluate runs per session and
 * records books started plus one start time. onBookFinished reads that start time, resets it to
 * zero, updates the finish, streak, weekend and month counters, and checks five badges. The reset
 * is what lets the next session count as a new book.
 */
package com.draroren.librarian.badges

/**
 * Evaluates badges for Pattern: Completion.
 * Rewards finishing books, not just reading them.
 */
class CompletionPatternEvaluator : BadgeEvaluator {

    private val baseEvaluator = SimpleBadgeEvaluator()

    companion object {
        // Days come from dividing epoch milliseconds by this value, so day and month boundaries
        // fall at UTC midnight.
        private const val MILLIS_PER_DAY = 86_400_000L
    }

    /**
     * These ids are shared by both methods; the counter sits in the progress value, with a target
     * of zero.
     */
    private val METRIC_FINISHED_COUNT = BadgeId("metric.finished_books")
    private val METRIC_FINISH_STREAK = BadgeId("metric.finish_streak")
    private val METRIC_LAST_FINISH_DAY = BadgeId("metric.last_finish_day")
    private val METRIC_WEEKEND_FINISHES = BadgeId("metric.weekend_finishes")
    private val METRIC_MONTH_FINISHES = BadgeId("metric.month_finishes")
    private val METRIC_CURRENT_MONTH = BadgeId("metric.current_month")
    private val METRIC_STARTED_BOOKS = BadgeId("metric.started_books")
    private val METRIC_ABANDONED_BOOKS = BadgeId("metric.abandoned_books")
    private val METRIC_BOOK_START_TIMES = BadgeId("metric.book_start_times")

    override fun evaluate(session: SessionSummary, current: UserBadgesState): EvaluationResult {
        val baseResult = baseEvaluator.evaluate(session, current)

        val updates = baseResult.progress.toMutableList()
        val earned = baseResult.earned.toMutableList()

        if (session.bookId != null) {
            val startedProg = current.inProgress.find { it.id == METRIC_STARTED_BOOKS }
            val startProg = current.inProgress.find { it.id == METRIC_BOOK_START_TIMES }
            // If the stored count is 3 and no nonzero start time exists, the count becomes 4; if a
            // start time is already recorded, it stays 3.
            val startedCount = (startedProg?.current ?: 0L) + if (startProg == null || startProg.current == 0L) 1L else 0L
            // Counts only the first session with a book since the last finish, so several sessions on one book add one.
            updates.add(BadgeProgress(METRIC_STARTED_BOOKS, startedCount, 0L, startedProg?.earnedCount ?: 0, startedProg?.lastEarnedAtEpochMs))

            // Only a single start time is kept: the end of the first session with a book since the last finish.
            if (startProg == null || startProg.current == 0L) {
                updates.add(BadgeProgress(METRIC_BOOK_START_TIMES, session.endEpochMs, 0L, startProg?.earnedCount ?: 0, startProg?.lastEarnedAtEpochMs))
            }
        }

        return EvaluationResult(earned, updates)
    }

    override fun onBookFinished(finishedAtEpochMs: Long, current: UserBadgesState): EvaluationResult {
        val baseResult = baseEvaluator.onBookFinished(finishedAtEpochMs, current)

        val updates = baseResult.progress.toMutableList()
        val earned = baseResult.earned.toMutableList()

        val finishedProg = current.inProgress.find { it.id == METRIC_FINISHED_COUNT }
        val streakProg = current.inProgress.find { it.id == METRIC_FINISH_STREAK }
        val lastDayProg = current.inProgress.find { it.id == METRIC_LAST_FINISH_DAY }
        val weekendProg = current.inProgress.find { it.id == METRIC_WEEKEND_FINISHES }
        val monthProg = current.inProgress.find { it.id == METRIC_MONTH_FINISHES }
        val monthValProg = current.inProgress.find { it.id == METRIC_CURRENT_MONTH }
        val startedProg = current.inProgress.find { it.id == METRIC_STARTED_BOOKS }
        val abandonedProg = current.inProgress.find { it.id == METRIC_ABANDONED_BOOKS }
        val startTimesProg = current.inProgress.find { it.id == METRIC_BOOK_START_TIMES }

        val finishedCount = (finishedProg?.current ?: 0L) + 1L
        val epochDays = finishedAtEpochMs / MILLIS_PER_DAY
        // A value of -1 marks that there has been no earlier finish.
        val lastDay = lastDayProg?.current ?: -1L

        val streak = streakProg?.current ?: 0L
        val newStreak = when {
            lastDay == -1L -> 1L
            epochDays == lastDay -> streak // Same day
            // If the last finish was on day 100 with a streak of 2, a finish on day 105 makes the
            // streak 3, while a finish on day 108 resets it to 1.
            epochDays <= lastDay + 7 -> streak + 1L // Finished within a week of the previous finish
            else -> 1L // Broke streak
        }

        val wasWeekend = isWeekend(finishedAtEpochMs)
        val weekendCount = (weekendProg?.current ?: 0L) + (if (wasWeekend) 1L else 0L)

        val currentYearMonth = getYearMonth(finishedAtEpochMs)
        // With no stored month, the finish's own month is used, so the first finish counts as 1.
        val trackedMonth = monthValProg?.current ?: currentYearMonth

        val monthCount = if (currentYearMonth == trackedMonth) {
            (monthProg?.current ?: 0L) + 1L
        } else {
            1L
        }

        // A missing started metric defaults to 1.
        val startedCount = startedProg?.current ?: 1L
        val abandonedCount = abandonedProg?.current ?: 0L
        // With 10 finished, 10 started and 1 abandoned, the rate is 10/11, about 0.909, which
        // meets the 0.9 threshold below.
        val completionRate = if (startedCount > 0) finishedCount.toFloat() / (startedCount.toFloat() + abandonedCount) else 1.0f

        // Did it take more than 7 days? Without a known start time, assume it started exactly a week ago.
        val startTime = startTimesProg?.current?.takeIf { it != 0L } ?: (finishedAtEpochMs - 7 * MILLIS_PER_DAY)
        // When the start time falls back to exactly seven days ago, the difference equals the
        // limit, so an unknown start always counts as a week finish.
        val isWeekFinish = (finishedAtEpochMs - startTime) <= 7 * MILLIS_PER_DAY

        updates.add(BadgeProgress(METRIC_FINISH_STREAK, newStreak, 0L, streakProg?.earnedCount ?: 0, streakProg?.lastEarnedAtEpochMs))
        updates.add(BadgeProgress(METRIC_LAST_FINISH_DAY, epochDays, 0L, lastDayProg?.earnedCount ?: 0, lastDayProg?.lastEarnedAtEpochMs))
        updates.add(BadgeProgress(METRIC_WEEKEND_FINISHES, weekendCount, 0L, weekendProg?.earnedCount ?: 0, weekendProg?.lastEarnedAtEpochMs))
        updates.add(BadgeProgress(METRIC_MONTH_FINISHES, monthCount, 0L, monthProg?.earnedCount ?: 0, monthProg?.lastEarnedAtEpochMs))
        updates.add(BadgeProgress(METRIC_CURRENT_MONTH, currentYearMonth, 0L, monthValProg?.earnedCount ?: 0, monthValProg?.lastEarnedAtEpochMs))
        // Resetting the start time to 0 makes the next session's evaluate store a fresh start and
        // raise the started count.
        updates.add(BadgeProgress(METRIC_BOOK_START_TIMES, 0L, 0L, startTimesProg?.earnedCount ?: 0, startTimesProg?.lastEarnedAtEpochMs))

        // Ensure we check predicate against both previously earned and ones newly earned in this evaluation step
        fun maybeEarn(key: String, rule: () -> Boolean) {
            val id = BadgeId(key)
            // The earned list already holds the base evaluator's badges, so a badge already in the
            // stored state or in this result is never added twice.
            if (current.earned.any { it.id == id } || earned.any { it.id == id }) return
            if (rule()) earned.add(EarnedBadge(id, finishedAtEpochMs, 1))
        }

        maybeEarn("completion_week_finish_silver") { isWeekFinish }
        maybeEarn("completion_binge_weekend_gold") { wasWeekend && isWeekFinish }
        // Both conditions must hold: at least ten finishes and a rate of at least 0.9.
        maybeEarn("completion_no_abandons_platinum") { finishedCount >= 10 && completionRate >= 0.9f }
        maybeEarn("completion_5_in_row_diamond") { newStreak >= 5 }
        maybeEarn("completion_12_in_month_mythic") { monthCount >= 12 }

        return EvaluationResult(earned, updates)
    }

    private fun isWeekend(epochMs: Long): Boolean {
        val days = floorDiv(epochMs, MILLIS_PER_DAY)
        // Epoch day 0 was a Thursday: (0 + 3) mod 7 + 1 = 4. The values 6 and 7 are Saturday and
        // Sunday.
        val isoDay = floorMod(days + 3, 7L) + 1L // 1=Mon, 7=Sun
        return isoDay >= 6L
    }

    private fun getYearMonth(epochMs: Long): Long {
        // Approximate month index: 30-day blocks since the epoch
        val days = epochMs / MILLIS_PER_DAY
        // Day 59 gives month 1 and day 60 gives month 2. Because these are 30-day blocks, they
        // drift from calendar months.
        return days / 30L
    }

    private fun floorDiv(x: Long, y: Long): Long {
        var r = x / y
        // Round towards negative infinity when the signs differ and there is a remainder
        if ((x xor y) < 0L && r * y != x) {
            r--
        }
        return r
    }

    private fun floorMod(x: Long, y: Long): Long {
        // For x = -1 and y = 7 this gives -1 - (-7) = 6, so the result stays in 0 until y for a
        // positive y, even before the epoch.
        return x - floorDiv(x, y) * y
    }
}
