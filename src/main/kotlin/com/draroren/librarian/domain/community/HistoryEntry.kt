package com.draroren.librarian.domain.community

/**
 * One row of the unified message + recommendation history. Both item types
 * share this shape. Field availability depends on the source:
 *
 * - [com.draroren.librarian.data.remote.dto.MessageHistoryItemDto]:
 *   [subject], [body], [readAtMs] (null = unread).
 * - [com.draroren.librarian.data.remote.dto.CommunityRecommendationDto]:
 *   [body] is the note, [reply] holds the reply, [reaction] the reaction,
 *   [readAtMs] the acknowledgement time, or else the seen time.
 */
data class HistoryEntry(
    val kind: HistoryKind,
    val direction: HistoryDirection,
    val remoteId: Int,
    val createdAtMs: Long,
    val subject: String? = null,
    val body: String = "",
    val counterpartId: Int? = null,
    val counterpartName: String? = null,
    val bookId: Int? = null,
    val bookTitle: String? = null,
    val readAtMs: Long? = null,
    val reaction: String? = null,
    val reply: String? = null,
) {
    /** Unread = received message with no read timestamp. */
    val isUnreadMessage: Boolean
        get() = kind == HistoryKind.MESSAGE &&
            direction == HistoryDirection.RECEIVED &&
            readAtMs == null

    /** Stable key across the two id spaces. */
    val key: String
        get() = "${kind.name}:${direction.name}:$remoteId"
}
