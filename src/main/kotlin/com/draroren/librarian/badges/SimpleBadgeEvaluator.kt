/*
 * Turns one finished listening session, or one finished book, into updated running metrics and
 * newly earned badges. Running totals are kept as BadgeProgress entries keyed by metric ids. Both
 * evaluate and onBookFinished read the prior entries from the caller's UserBadgesState, derive new
 * values, and return fresh snapshots together with any badges whose rule now holds. maybeEarn
 * skips badges already in the state or already added during the same call, so a badge cannot be
 * awarded twice. Days and weekends are computed in UTC from epoch milliseconds.
 */
package com.draroren.librarian.badges

class SimpleBadgeEvaluator : BadgeEvaluator {

    /**
     * Metric entries reuse BadgeId as a lookup key into inProgress, and every snapshot written
     * here sets target to 0.
     */
    private val METRIC_TIME_MS = BadgeId("metric.time_ms")
    private val METRIC_SESSIONS = BadgeId("metric.sessions")
    /**
     * Highest playback speed seen, kept in hundredths as a Long: 1.5x is stored as 150.
     */
    private val METRIC_MAX_SPEED_X100 = BadgeId("metric.max_speed_x100")
    private val METRIC_STREAK_DAYS = BadgeId("metric.streak_days")
    /**
     * UTC day index of the previous session, compared against today's index to decide whether the
     * streak continues.
     */
    private val METRIC_LAST_DAY = BadgeId("metric.last_day_epoch_days")
    private val METRIC_WEEKEND_SESSIONS = BadgeId("metric.weekend_sessions")
    private val METRIC_FINISHED_COUNT = BadgeId("metric.finished_books")

    companion object {
        private const val MILLIS_PER_DAY = 24 * 60 * 60 * 1000L
    }

    override fun evaluate(session: SessionSummary, current: UserBadgesState): EvaluationResult {
        val updated = mutableListOf<BadgeProgress>()
        val earned = mutableListOf<EarnedBadge>()

        val now = session.endEpochMs
        // Find prior progress if present
        val timeProg = current.inProgress.firstOrNull { it.id == METRIC_TIME_MS }
        val sessProg = current.inProgress.firstOrNull { it.id == METRIC_SESSIONS }
        val speedProg = current.inProgress.firstOrNull { it.id == METRIC_MAX_SPEED_X100 }
        val streakProg = current.inProgress.firstOrNull { it.id == METRIC_STREAK_DAYS }
        val lastDayProg = current.inProgress.firstOrNull { it.id == METRIC_LAST_DAY }
        val weekendProg = current.inProgress.firstOrNull { it.id == METRIC_WEEKEND_SESSIONS }

        val totalTime = (timeProg?.current ?: 0L) + session.durationMs
        val totalSessions = (sessProg?.current ?: 0L) + 1L
        // The conversion truncates, so a speed of 1.249f becomes 124 and falls short of the 125
        // threshold.
        val maxSpeedX100 = maxOf(speedProg?.current ?: 0L, (session.playbackSpeed * 100).toLong())

        // Compute simple daily streak using a UTC day index based on millis
        val dayEpochDays = (session.endEpochMs / MILLIS_PER_DAY)
        // A value of -1 marks that no session has been recorded yet.
        val lastDay = lastDayProg?.current ?: -1L
        // A second session on the same day keeps the streak and the next day adds one. Any gap, or
        // an earlier day, restarts the streak at 1. Example: lastDay 19000 with streak 4 and a
        // session on day 19001 gives 5, while a session on day 19003 gives 1.
        val newStreak = when {
            lastDay == -1L -> 1L
            dayEpochDays == lastDay -> streakProg?.current ?: 1L
            dayEpochDays == lastDay + 1L -> (streakProg?.current ?: 0L) + 1L
            else -> 1L
        }

        // The weekend count grows by one per weekend session, and the same flag drives the weekend
        // badge below.
        val isWeekend = isWeekend(session.endEpochMs)
        val weekendSessions = (weekendProg?.current ?: 0L) + if (isWeekend) 1L else 0L

        // Write back progress snapshots
        updated.add(
            BadgeProgress(
                id = METRIC_TIME_MS,
                current = totalTime,
                target = 0L,
                earnedCount = timeProg?.earnedCount ?: 0,
                lastEarnedAtEpochMs = timeProg?.lastEarnedAtEpochMs
            )
        )
        updated.add(
            BadgeProgress(
                id = METRIC_SESSIONS,
                current = totalSessions,
                target = 0L,
                earnedCount = sessProg?.earnedCount ?: 0,
                lastEarnedAtEpochMs = sessProg?.lastEarnedAtEpochMs
            )
        )
        updated.add(
            BadgeProgress(
                id = METRIC_MAX_SPEED_X100,
                current = maxSpeedX100,
                target = 0L,
                earnedCount = speedProg?.earnedCount ?: 0,
                lastEarnedAtEpochMs = speedProg?.lastEarnedAtEpochMs
            )
        )
        updated.add(
            BadgeProgress(
                id = METRIC_STREAK_DAYS,
                current = newStreak,
                target = 0L,
                earnedCount = streakProg?.earnedCount ?: 0,
                lastEarnedAtEpochMs = streakProg?.lastEarnedAtEpochMs
            )
        )
        // Today's index is stored so the next call can compare against it. Across all these
        // snapshots, earnedCount and lastEarnedAtEpochMs are passed through unchanged.
        updated.add(
            BadgeProgress(
                id = METRIC_LAST_DAY,
                current = dayEpochDays,
                target = 0L,
                earnedCount = lastDayProg?.earnedCount ?: 0,
                lastEarnedAtEpochMs = lastDayProg?.lastEarnedAtEpochMs
            )
        )

        updated.add(
            BadgeProgress(
                id = METRIC_WEEKEND_SESSIONS,
                current = weekendSessions,
                target = 0L,
                earnedCount = weekendProg?.earnedCount ?: 0,
                lastEarnedAtEpochMs = weekendProg?.lastEarnedAtEpochMs
            )
        )

        // Evaluate rules (both one-time and coarse thermometers share same logic)
        maybeEarn(current, earned, now, "listening_starter_bronze") { totalSessions >= 1 }
        // This rule looks only at this session's end time, so it fires on the first weekend
        // session whatever weekendSessions holds.
        maybeEarn(current, earned, now, "listening_weekend_listener_silver") { isWeekend }
        maybeEarn(current, earned, now, "listening_daily_listener_gold") { newStreak >= 7 }
        // hoursToMillis(100) is 360,000,000 ms.
        maybeEarn(current, earned, now, "listening_100_hours_platinum") { totalTime >= hoursToMillis(100) }
        maybeEarn(current, earned, now, "listening_250_hours_diamond") { totalTime >= hoursToMillis(250) }
        maybeEarn(current, earned, now, "listening_500_hours_mythic") { totalTime >= hoursToMillis(500) }

        // Streaks (coarse thermometers)
        maybeEarn(current, earned, now, "streak_3_day_bronze") { newStreak >= 3 }
        // This badge shares the 7-day threshold with the gold daily-listener badge, so both become
        // eligible in the same call.
        maybeEarn(current, earned, now, "streak_7_day_silver") { newStreak >= 7 }
        maybeEarn(current, earned, now, "streak_14_day_gold") { newStreak >= 14 }
        maybeEarn(current, earned, now, "streak_30_day_platinum") { newStreak >= 30 }
        maybeEarn(current, earned, now, "streak_60_day_diamond") { newStreak >= 60 }
        maybeEarn(current, earned, now, "streak_100_day_mythic") { newStreak >= 100 }

        // Speed awards
        maybeEarn(current, earned, now, "speed_fast_start_bronze") { session.playbackSpeed >= 1.1f }
        // Unlike the bronze rule above, these speed rules read the running maximum rather than
        // this session's speed.
        maybeEarn(current, earned, now, "speed_1_25x_silver") { maxSpeedX100 >= 125L }
        maybeEarn(current, earned, now, "speed_1_5x_gold") { maxSpeedX100 >= 150L }
        maybeEarn(current, earned, now, "speed_1_75x_platinum") { maxSpeedX100 >= 175L }
        maybeEarn(current, earned, now, "speed_2x_diamond") { maxSpeedX100 >= 200L }

        // The progress list always holds all six metric snapshots, while the earned list holds
        // only badges first awarded in this call.
        return EvaluationResult(earned = earned, progress = updated)
    }

    /**
     * Counts one more finished book and awards book-count milestones. Its progress list carries
     * only the finished-books metric.
     */
    override fun onBookFinished(finishedAtEpochMs: Long, current: UserBadgesState): EvaluationResult {
        val updated = mutableListOf<BadgeProgress>()
        val earned = mutableListOf<EarnedBadge>()

        val finishedProg = current.inProgress.firstOrNull { it.id == METRIC_FINISHED_COUNT }
        // A missing entry counts from 0, so the first call yields 1 and earns both first-book
        // badges.
        val newCount = (finishedProg?.current ?: 0L) + 1L

        updated.add(
            BadgeProgress(
                id = METRIC_FINISHED_COUNT,
                current = newCount,
                target = 0L,
                earnedCount = finishedProg?.earnedCount ?: 0,
                lastEarnedAtEpochMs = finishedProg?.lastEarnedAtEpochMs
            )
        )

        // Award finished book badges
        maybeEarn(current, earned, finishedAtEpochMs, "completion_first_finish_bronze") { newCount >= 1 }

        // Total finished thresholds
        maybeEarn(current, earned, finishedAtEpochMs, "milestone_first_book_bronze") { newCount >= 1L }
        // Thresholds are inclusive: the fifth finished book makes the count 5 and earns silver.
        maybeEarn(current, earned, finishedAtEpochMs, "milestone_five_books_silver") { newCount >= 5L }
        maybeEarn(current, earned, finishedAtEpochMs, "milestone_ten_books_gold") { newCount >= 10L }
        maybeEarn(current, earned, finishedAtEpochMs, "milestone_twentyfive_books_platinum") { newCount >= 25L }
        maybeEarn(current, earned, finishedAtEpochMs, "milestone_fifty_books_diamond") { newCount >= 50L }
        maybeEarn(current, earned, finishedAtEpochMs, "milestone_one_hundred_books_mythic") { newCount >= 100L }

        return EvaluationResult(earned = earned, progress = updated)
    }

    /**
     * The rule lambda runs only when the badge is not yet earned, either in the stored state or
     * earlier in this call. Each award is recorded with a count of 1.
     */
    private fun maybeEarn(
        current: UserBadgesState,
        earnedOut: MutableList<EarnedBadge>,
        earnedAtMs: Long,
        key: String,
        rule: () -> Boolean
    ) {
        val id = BadgeId(key)
        val alreadyEarned = current.earned.any { it.id == id } ||
                earnedOut.any { it.id == id }
        if (!alreadyEarned && rule()) {
            earnedOut.add(EarnedBadge(id, earnedAtMs, 1))
        }
    }

    private fun isWeekend(epochMs: Long): Boolean {
        // Determine day-of-week in UTC. Returns true for Sat/Sun.
        val days = epochMs.floorDiv(MILLIS_PER_DAY)
        // Example: day 2, a Saturday, gives (5 mod 7) + 1 = 6, and day 4, a Monday, gives 0 + 1 =
        // 1.
        val dow = (days + 3).floorMod(7L) + 1 // 1970-01-01 was Thursday; map to 1..7 Mon..Sun
        return dow >= 6 // 6=Sat,7=Sun
    }

    /**
     * Rounds toward negative infinity. When the signs differ and the division is inexact,
     * truncation lands one too high, so -1 divided by 86400000 becomes -1 rather than 0 and
     * pre-1970 times fall on the previous day.
     */
    private fun Long.floorDiv(y: Long): Long {
        var r = this / y
        if ((this xor y) < 0 && (r * y != this)) r--
        return r
    }

    private fun Long.floorMod(y: Long): Long {
        // For a positive y the result lies in 0 until y, so negative day counts still map into
        // 0..6.
        return this - (this.floorDiv(y) * y)
    }

    /**
     * Takes a Long so that large hour counts multiply without Int overflow.
     */
    private fun hoursToMillis(h: Long) = h * 60L * 60L * 1000L
}
