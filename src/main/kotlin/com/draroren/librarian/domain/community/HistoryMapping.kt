@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.domain.community

import com.draroren.librarian.data.remote.dto.CommunityRecommendationDto
import com.draroren.librarian.data.remote.dto.MessageHistoryItemDto
import com.draroren.librarian.data.remote.dto.MessagePersonDto
import com.draroren.librarian.data.remote.dto.RecommendationPersonDto

import kotlin.time.Instant

/**
 * Prefers a non-blank name, else the username, which may itself be null or blank.
 */
private fun displayName(person: MessagePersonDto?): String? = person?.let { it.name?.takeIf(String::isNotBlank) ?: it.username }
/**
 * No username fallback here: a blank or missing name gives null.
 */
private fun displayName(person: RecommendationPersonDto?): String? = person?.name?.takeIf(String::isNotBlank)

/** Parses an ISO-8601 timestamp to epoch millis, or null for null/garbage. */
fun parseIsoMillis(value: String?): Long? = value?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() }

/** Maps one service message row to a [HistoryEntry] for [direction]. */
fun MessageHistoryItemDto.toEntry(direction: HistoryDirection): HistoryEntry {
    // The counterpart is the other party: the sender for received rows, the recipient for sent
    // ones.
    val counterpart = if (direction == HistoryDirection.RECEIVED) sender else recipient
    // A missing or unparseable createdAt becomes 0 rather than failing the row.
    return HistoryEntry(
        kind = HistoryKind.MESSAGE,
        direction = direction,
        remoteId = id,
        createdAtMs = parseIsoMillis(createdAt) ?: 0L,
        subject = subject,
        body = body,
        counterpartId = counterpart?.id,
        counterpartName = displayName(counterpart),
        readAtMs = parseIsoMillis(readAt),
    )
}

/**
 * Maps one service recommendation row to a [HistoryEntry] for [direction].
 * The read time is the acknowledgement time, falling back to the seen time.
 */
fun CommunityRecommendationDto.toEntry(direction: HistoryDirection): HistoryEntry {
    val counterpart = if (direction == HistoryDirection.RECEIVED) sender else recipient
    // A null note becomes an empty body.
    return HistoryEntry(
        kind = HistoryKind.RECOMMENDATION,
        direction = direction,
        remoteId = id,
        createdAtMs = parseIsoMillis(createdAt) ?: 0L,
        body = message ?: "",
        counterpartId = counterpart?.id,
        counterpartName = displayName(counterpart),
        bookId = bookId,
        bookTitle = book?.title,
        readAtMs = parseIsoMillis(acknowledgedAt) ?: parseIsoMillis(seenAt),
        reaction = reaction,
        reply = reply,
    )
}
