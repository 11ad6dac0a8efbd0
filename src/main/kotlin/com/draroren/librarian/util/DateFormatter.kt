@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.util

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object DateFormatter {
    /**
     * Formats a timestamp into a relative date header like "Today", "Yesterday",
     * or "January 16" for older dates.
     */
    fun formatSectionHeader(epochMs: Long): String {
        // The stamp and "now" use the same system zone, so days split at local midnight.
        val instant = Instant.fromEpochMilliseconds(epochMs)
        val tz = TimeZone.currentSystemDefault()
        val date = instant.toLocalDateTime(tz).date
        val nowMs = PlatformTime.currentTimeMillis()
        val today = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(tz).date
        // Going through epoch days crosses month and year boundaries: Jan 1 gives Dec 31 of the
        // prior year.
        val yesterday = LocalDate.fromEpochDays(today.toEpochDays() - 1)

        // Future dates and dates from other years reach the month branch. The year is never shown,
        // so last year's Jan 16 reads "January 16".
        return when (date) {
            today -> "Today"
            yesterday -> "Yesterday"
            else -> {
                // "JANUARY" becomes "January". Month names are always English, whatever the
                // locale.
                val month = date.month.name.lowercase().replaceFirstChar { it.uppercase() }
                "$month ${date.day}"
            }
        }
    }

    /**
     * Formats a timestamp into a time string like "2:30 PM".
     */
    fun formatTime(epochMs: Long): String {
        val instant = Instant.fromEpochMilliseconds(epochMs)
        val tz = TimeZone.currentSystemDefault()
        val time = instant.toLocalDateTime(tz).time
        // 12-hour clock: hour 0 shows as 12 AM, 12 stays 12 PM, and 13 becomes 1 PM. Example:
        // 14:05 gives "2:05 PM".
        val hour = if (time.hour == 0) {
            12
        } else if (time.hour > 12) {
            time.hour - 12
        } else {
            time.hour
        }
        val ampm = if (time.hour < 12) "AM" else "PM"
        val minute = time.minute.toString().padStart(2, '0')
        return "$hour:$minute $ampm"
    }

    /**
     * Returns a local [LocalDate] for the given epoch millis.
     */
    fun getLocalDate(epochMs: Long): LocalDate {
        return Instant.fromEpochMilliseconds(epochMs)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
    }

    /**
     * Formats a timestamp into a download date string:
     * - "Today" if on today's date (local)
     * - "Yesterday" if on the previous local date
     * - "Jan 14" if in the current year
     * - "Jan 14, 2025" if in another year
     */
    fun formatDownloadDate(epochMs: Long): String {
        val instant = Instant.fromEpochMilliseconds(epochMs)
        val tz = TimeZone.currentSystemDefault()
        val date = instant.toLocalDateTime(tz).date
        val nowMs = PlatformTime.currentTimeMillis()
        val today = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(tz).date
        val yesterday = LocalDate.fromEpochDays(today.toEpochDays() - 1)

        return when {
            date == today -> "Today"
            date == yesterday -> "Yesterday"
            date.year == today.year -> {
                // "SEPTEMBER" gives "Sep".
                val month = date.month.name.lowercase().replaceFirstChar { it.uppercase() }.take(3)
                "$month ${date.day}"
            }
            else -> {
                val month = date.month.name.lowercase().replaceFirstChar { it.uppercase() }.take(3)
                "$month ${date.day}, ${date.year}"
            }
        }
    }
}
