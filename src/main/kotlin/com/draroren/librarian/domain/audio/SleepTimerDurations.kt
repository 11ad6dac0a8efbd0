/*
 * Holds the sleep timer presets, all in milliseconds, and turns a preset into a label for display.
 * Timed presets are positive minute counts multiplied by 60,000, so FIVE_MINUTES is 5 × 60 × 1000
 * = 300,000. The two chapter presets are negative, so they can never equal a real duration.
 */
package com.draroren.librarian.domain.audio

/**
 * Duration presets for sleep timer.
 */
object SleepTimerDurations {
    const val FIVE_MINUTES = 5 * 60 * 1000L
    const val TEN_MINUTES = 10 * 60 * 1000L
    const val FIFTEEN_MINUTES = 15 * 60 * 1000L
    const val THIRTY_MINUTES = 30 * 60 * 1000L
    const val FORTY_FIVE_MINUTES = 45 * 60 * 1000L
    const val ONE_HOUR = 60 * 60 * 1000L

    // Special values for chapter-based timing
    const val END_OF_CHAPTER = -1L
    const val END_OF_NEXT_CHAPTER = -2L

    // Approaching timeout threshold (1 minute before timeout)
    const val APPROACHING_THRESHOLD_MS = 60 * 1000L

    /**
     * Lists the six timed presets in ascending order, then the two chapter presets.
     */
    val allDurations = listOf(
        FIVE_MINUTES,
        TEN_MINUTES,
        FIFTEEN_MINUTES,
        THIRTY_MINUTES,
        FORTY_FIVE_MINUTES,
        ONE_HOUR,
        END_OF_CHAPTER,
        END_OF_NEXT_CHAPTER
    )

    /**
     * Exact matches get a fixed label. Any other value is divided by 60,000 with integer division,
     * so 120,000 gives "2 minutes" and 150,000 also gives "2 minutes".
     */
    fun formatDuration(durationMs: Long): String = when (durationMs) {
        FIVE_MINUTES -> "5 minutes"
        TEN_MINUTES -> "10 minutes"
        FIFTEEN_MINUTES -> "15 minutes"
        THIRTY_MINUTES -> "30 minutes"
        FORTY_FIVE_MINUTES -> "45 minutes"
        ONE_HOUR -> "1 hour"
        END_OF_CHAPTER -> "End of chapter"
        END_OF_NEXT_CHAPTER -> "End of next chapter"
        else -> "${durationMs / 60000} minutes"
    }
}
