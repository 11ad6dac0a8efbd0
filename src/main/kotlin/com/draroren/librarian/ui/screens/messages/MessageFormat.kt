@file:JvmName("MessageFormatKt")

package com.draroren.librarian.ui.screens.messages

import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.ui.util.getString

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Two-digit zero-pad. */
private fun Int.two(): String = toString().padStart(2, '0')

/** Compact label for a row timestamp: a time-of-day for today, "M/d" for the current year,
 *  a full "yyyy-MM-dd" beyond. Empty when [epochMs] is unset (0). The system zone is used
 *  via [kotlinx.datetime.TimeZone.currentSystemDefault].
 *  [nowMs] defaults to the real clock. */
fun formatEntryTime(
    epochMs: Long,
    nowMs: Long = Clock.System.now().toEpochMilliseconds(),
): String {
    // Zero and negative timestamps both count as unset and give an empty label.
    if (epochMs <= 0L) return ""
    val zone = TimeZone.currentSystemDefault()
    val at = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(zone)
    // Both times use the same zone, so an entry from 23:30 yesterday shows as a date, not a time.
    val now = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(zone)
    return when {
        // Hours are 24-hour and zero-padded, e.g. 09:05.
        at.date == now.date -> "${at.hour.two()}:${at.minute.two()}"
        // Month ordinal is zero-based, hence +1; month and day stay unpadded here, e.g. March 7
        // gives 3/7.
        at.year == now.year -> "${at.month.ordinal + 1}/${at.day}"
        else -> "${at.year}-${(at.month.ordinal + 1).two()}-${at.day.two()}"
    }
}

/** Full date + time for a detail view as "yyyy-MM-dd HH:mm", or empty when unset. */
fun formatEntryDateTime(epochMs: Long): String {
    if (epochMs <= 0L) return ""
    val at = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(TimeZone.currentSystemDefault())
    return "${at.year}-${(at.month.ordinal + 1).two()}-${at.day.two()} " +
        "${at.hour.two()}:${at.minute.two()}"
}

/** The name shown for the other party, or a localized fallback when the entry carried
 *  no counterpart. */
fun HistoryEntry.counterpartLabel(): String = counterpartName ?: getString("community_someone")

/** The one-line summary for a row: the letter's [HistoryEntry.subject] when there is one,
 *  otherwise the first line of the body. */
fun HistoryEntry.headline(): String =
    subject?.takeIf { it.isNotBlank() } ?: body.lineSequence().firstOrNull().orEmpty()
