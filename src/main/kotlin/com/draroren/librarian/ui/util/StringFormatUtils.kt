package com.draroren.librarian.ui.util

import kotlinx.datetime.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Order must match kotlinx.datetime Month ordinals, with January at index 0.
 */
private val SHORT_MONTH_NAMES = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
)

/**
 * Formats duration in milliseconds to a human-readable string.
 * @return String in format "H:MM:SS" or "M:SS"
 */
fun formatDuration(durationMs: Long): String {
    // Sub-second parts are truncated and hours are not capped: 3,725,000 ms gives "1:02:05", and
    // 90,000,000 ms gives "25:00:00".
    if (durationMs < 0) return "0:00"
    val totalSeconds = durationMs / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    
    return when {
        hours > 0 -> "${hours}:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
        else -> "${minutes}:${seconds.toString().padStart(2, '0')}"
    }
}

/**
 * Formats duration in milliseconds to a human-readable string like "3h 39m 5s".
 * Supports hours, minutes, and seconds with logic similar to formatTwoLevelDuration.
 * @return String in format like "2h 17m", "45m 30s", "30s"
 */
fun formatDurationHuman(durationMs: Long): String {
    if (durationMs < 0) return "0s"
    val totalSeconds = durationMs / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    
    return buildString {
        when {
            hours > 0 -> {
                // Include hours, minutes, and seconds if significant
                append("${hours}h")
                // Zero units are skipped, even the middle one: 3,605,000 ms gives "1h 5s".
                if (minutes > 0) append(" ${minutes}m")
                if (seconds > 0) append(" ${seconds}s")
            }
            minutes > 0 -> {
                // Include minutes and seconds if significant
                append("${minutes}m")
                if (seconds > 0) append(" ${seconds}s")
            }
            else -> {
                // Just show seconds if it's the only unit
                append("${seconds}s")
            }
        }
    }
}

/**
 * Formats duration in milliseconds to a human-readable string showing two units.
 * Examples:
 * - 2 minutes, 30 seconds -> "2m 30s"
 * - 3 hours, 15 minutes -> "3h 15m"
 * - 5 days, 2 hours -> "5d 2h"
 */
fun formatTwoLevelDuration(durationMs: Long): String {
    // Zero and negative give "0m", yet positive values under one second give "0s".
    if (durationMs <= 0) return "0m"

    // Fixed 365-day years and 30-day months, so 360 to 364 days yield 12 months: 362 days gives
    // "12mo 2d".
    val years = durationMs / (365L * 24L * 60L * 60L * 1000L)
    val monthsRemainderMs = durationMs % (365L * 24L * 60L * 60L * 1000L)
    val months = monthsRemainderMs / (30L * 24L * 60L * 60L * 1000L)
    val daysRemainderMs = monthsRemainderMs % (30L * 24L * 60L * 60L * 1000L)

    val days = daysRemainderMs / (24L * 60L * 60L * 1000L)
    val hoursRemainderMs = daysRemainderMs % (24L * 60L * 60L * 1000L)
    val hours = hoursRemainderMs / (3600 * 1000)
    val minutesRemainderMs = hoursRemainderMs % (3600 * 1000)
    val minutes = minutesRemainderMs / (60 * 1000)
    val secondsRemainderMs = minutesRemainderMs % (60 * 1000)
    val seconds = secondsRemainderMs / 1000

    // Only the two largest units are shown, truncated rather than rounded: 3h 15m 59s gives "3h
    // 15m". A zero second unit is dropped, so 2h 0m 30s gives "2h".
    return when {
        years > 0 -> {
            if (months > 0) "${years}y ${months}mo" else "${years}y"
        }
        months > 0 -> {
            if (days > 0) "${months}mo ${days}d" else "${months}mo"
        }
        days > 0 -> {
            if (hours > 0) "${days}d ${hours}h" else "${days}d"
        }
        hours > 0 -> {
            if (minutes > 0) "${hours}h ${minutes}m" else "${hours}h"
        }
        minutes > 0 -> {
            if (seconds > 0) "${minutes}m ${seconds}s" else "${minutes}m"
        }
        else -> "${seconds}s"
    }
}

/**
 * Calculates and formats the remaining time based on current progress and playback speed,
 * using the human-friendly format like "3h 39m 5s".
 *
 * @param currentMs The current playback position in milliseconds.
 * @param totalMs The total duration of the audio in milliseconds.
 * @param speed The current playback speed multiplier.
 * @return A formatted string with the remaining time, or a default value if it cannot be calculated.
 */
fun formatTimeRemainingHuman(currentMs: Long, totalMs: Long, speed: Float): String {
    return if (totalMs > currentMs && speed > 0) {
        val totalRemainingMs = totalMs - currentMs
        // Remaining time is divided by speed and truncated: 3,600,000 ms left at 1.5x gives
        // 2,400,000 ms, shown as "40m".
        val adjustedRemainingMs = (totalRemainingMs / speed).toLong()
        formatDurationHuman(adjustedRemainingMs)
    } else {
        "0s"
    }
}

/**
 * Formats a duration divided by the playback speed.
 * Useful for displaying "time until end if at X speed" without factoring in the current position.
 */
fun formatSpeedAdjustedDuration(durationMs: Long, speed: Float): String {
    if (durationMs < 0 || speed <= 0) return "0:00"
    val adjusted = (durationMs / speed).toLong()
    return formatDuration(adjusted)
}

/**
 * Calculates and formats the remaining time based on current progress and playback speed.
 *
 * @param currentMs The current playback position in milliseconds.
 * @param totalMs The total duration of the audio in milliseconds.
 * @param speed The current playback speed multiplier.
 * @return A formatted string with the remaining time, or a default value if it cannot be calculated.
 */
fun formatTimeRemaining(currentMs: Long, totalMs: Long, speed: Float): String {
    return if (totalMs > currentMs && speed > 0) {
        val totalRemainingMs = totalMs - currentMs
        val adjustedRemainingMs = (totalRemainingMs / speed).toLong()
        formatDuration(adjustedRemainingMs)
    } else {
        "0:00"
    }
}

/**
 * Formats a speed value for display.
 * Shows without decimal if whole number (e.g., 2x), otherwise with two decimal places (e.g., 1.25x).
 */
fun Float.toSpeedString(): String {
    // Non-whole speeds always get two places, so 1.5f shows as "1.50x".
    return if (this == this.toInt().toFloat()) {
        "${this.toInt()}x"
    } else {
        "${this.toDecimalString(2)}x"
    }
}

/**
 * Formats a float to a fixed number of decimal places without using String.format or locale-dependent APIs.
 * A zero fractional part is dropped.
 * Examples: 1.25f, 1 -> "1.3"; 1.0f,1 -> "1"; 1.25f,2 -> "1.25".
 */
fun Float.toDecimalString(decimalPlaces: Int = 1): String {
    val places = decimalPlaces.coerceAtLeast(0)
    val factor = when (places) {
        0 -> 1
        else -> (1 until places).fold(10) { acc, _ -> acc * 10 }
    }
    val scaled = (this * factor).roundToInt()
    // The sign comes from the rounded value, so -0.04f at one place gives "0", not "-0".
    val sign = if (scaled < 0) "-" else ""
    val absScaled = abs(scaled)
    val whole = absScaled / factor
    val frac = absScaled % factor
    return if (places == 0 || frac == 0) {
        sign + whole
    } else {
        // Leading zeros are restored here: 1.05f at two places scales to 105, frac 5, giving
        // "1.05". Trailing zeros are kept, as in "1.50".
        val fracStr = frac.toString().padStart(places, '0')
        sign + whole + "." + fracStr
    }
}

fun Double.toDecimalString(decimalPlaces: Int = 1): String = this.toFloat().toDecimalString(decimalPlaces)

/**
 * Formats an estimated finish date as "Mon day, year" (e.g., "Aug 1, 2025").
 * Does not use String.format.
 */
fun formatEstimatedFinishDate(date: LocalDate): String {
    val monthName = SHORT_MONTH_NAMES[date.month.ordinal]
    return "$monthName ${date.day}, ${date.year}"
}
