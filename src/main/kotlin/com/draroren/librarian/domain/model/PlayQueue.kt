package com.draroren.librarian.domain.model

import com.draroren.librarian.util.PlatformTime
import kotlinx.serialization.Serializable

/**
 * Represents a playlist/queue of audiobooks to play sequentially.
 *
 * Remote-only books (selected from search results, not yet imported into
 * the local library) use **negative IDs** so they never collide with real
 * local book IDs (which are positive integers).
 *
 * The absolute value of a negative ID equals the book's [RemoteBookInfo.apiBookId].
 * The actual metadata for those books is stored in [remoteBookMeta].
 *
 * Example: a remote book with apiBookId = 12345 has an effective ID of -12345
 * and its metadata is in remoteBookMeta["12345"].
 */
@Serializable
data class PlayQueue(
    val id: String,
    val name: String,
    val bookIds: List<Int>,           // Ordered list of book IDs (negative = remote)
    val currentIndex: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
    val isActive: Boolean = false,
    /** Metadata for remote-only books, keyed by apiBookId (positive int). */
    val remoteBookMeta: Map<String, RemoteBookInfo> = emptyMap()
) {
    /**
     * The currently playing book ID.
     */
    val currentBookId: Int? get() = bookIds.getOrNull(currentIndex)

    /**
     * True when the given effective book ID refers to a remote-only book
     * (not yet imported into the local library).
     */
    fun isRemoteBook(bookId: Int): Boolean = bookId < 0

    /**
     * Retrieve remote book info for a negative (remote) book ID.
     * Returns null for local book IDs.
     */
    fun remoteInfoForId(bookId: Int): RemoteBookInfo? =
        if (bookId < 0) remoteBookMeta[(-bookId).toString()] else null

    /**
     * True if there is a next book in the queue.
     */
    val hasNext: Boolean
        get() = currentIndex < bookIds.size - 1

    /**
     * True if there is a previous book in the queue.
     */
    val hasPrevious: Boolean
        get() = currentIndex > 0

    /**
     * Move to the next book in the queue.
     * Returns null if at the end of the queue.
     */
    fun moveToNext(): PlayQueue? {
        return if (hasNext) {
            copy(
                currentIndex = currentIndex + 1,
                updatedAt = PlatformTime.currentTimeMillis()
            )
        } else null
    }

    /**
     * Move to the previous book in the queue.
     * Returns null if at the beginning of the queue.
     */
    fun moveToPrevious(): PlayQueue? {
        return if (hasPrevious) {
            copy(
                currentIndex = currentIndex - 1,
                updatedAt = PlatformTime.currentTimeMillis()
            )
        } else null
    }

    /**
     * Add a local book ID to the end of the queue.
     */
    fun addBook(bookId: Int): PlayQueue {
        // No duplicate check is made here, unlike addRemoteBook.
        return copy(
            bookIds = bookIds + bookId,
            updatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Add remote book metadata to the queue using its API book ID as the key.
     * The effective (signed negative) book ID is used in [bookIds] so the queue
     * can distinguish remote-only books from local library books.
     * If the book is already in the queue (by apiBookId) it is repositioned to
     * the end to avoid duplicates.
     */
    fun addRemoteBook(info: RemoteBookInfo): PlayQueue {
        val effectiveId = -info.apiBookId
        // An existing entry is moved to the end rather than duplicated.
        val newIds = bookIds.filter { it != effectiveId } + effectiveId
        // An entry with the same key replaces the stored metadata.
        val newMeta = remoteBookMeta + (info.apiBookId.toString() to info)
        return copy(
            bookIds = newIds,
            updatedAt = PlatformTime.currentTimeMillis(),
            remoteBookMeta = newMeta
        )
    }

    /**
     * Add a user-narrated "note" — a single-title entry with no remote book.
     * Creates a synthetic RemoteBookInfo whose apiBookId is derived from the
     * current time, so its effective ID is negative like any remote book.
     */
    fun addUserNote(title: String, author: String?, note: String?): PlayQueue {
        // The ID falls in 1,000,000,000..1,899,999,999, which fits in an Int, so toInt() cannot
        // overflow and negating it stays negative. For example, a time of 1,234,567,890,123 ms
        // leaves 567,890,123, giving 1,567,890,123. Two notes added in the same millisecond get
        // the same ID, so the second replaces the first.
        val syntheticId = (PlatformTime.currentTimeMillis() % 900_000_000L) + 1_000_000_000L
        val info = RemoteBookInfo(
            apiBookId = syntheticId.toInt(),
            title = title,
            author = author,
            isUserNote = true,
            note = note
        )
        return addRemoteBook(info)
    }

    /**
     * Remove a book from the queue by ID.
     */
    fun removeBook(bookId: Int): PlayQueue {
        val indexToRemove = bookIds.indexOf(bookId)
        val newBookIds = bookIds.filter { it != bookId }
        val removedBefore = bookIds.take(currentIndex).count { it == bookId }

        // Removing entries before the current one shifts it down by one per entry. Removing the current or
        // a later entry keeps the index, limited to the new last slot. An empty queue gets 0,
        // where currentBookId is null.
        val newIndex = when {
            newBookIds.isEmpty() -> 0
            indexToRemove in 0 until currentIndex -> (currentIndex - removedBefore).coerceAtMost(newBookIds.size - 1)
            currentIndex >= newBookIds.size -> newBookIds.size - 1
            else -> currentIndex
        }

        // Metadata is only dropped for remote (negative) IDs.
        val newMeta = if (bookId < 0) remoteBookMeta - (-bookId).toString() else remoteBookMeta
        return copy(
            bookIds = newBookIds,
            currentIndex = newIndex,
            updatedAt = PlatformTime.currentTimeMillis(),
            remoteBookMeta = newMeta
        )
    }

    /**
     * Move a book within the queue.
     */
    fun moveBook(fromIndex: Int, toIndex: Int): PlayQueue {
        // An out-of-range index returns the same queue, with updatedAt unchanged.
        if (fromIndex !in bookIds.indices || toIndex !in bookIds.indices) {
            return this
        }

        val newBookIds = bookIds.toMutableList()
        // toIndex applies to the list after the removal, so the item always ends up at toIndex.
        val item = newBookIds.removeAt(fromIndex)
        newBookIds.add(toIndex, item)

        // The tracked book must keep its place after the shift. In [a,b,c,d] with current 2 (c),
        // moving 0 to 3 gives [b,c,d,a], so c is now at 1.
        val newCurrentIndex = when {
            fromIndex == currentIndex -> toIndex
            fromIndex < currentIndex && toIndex >= currentIndex -> currentIndex - 1
            fromIndex > currentIndex && toIndex <= currentIndex -> currentIndex + 1
            else -> currentIndex
        }

        return copy(
            bookIds = newBookIds,
            currentIndex = newCurrentIndex,
            updatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Set the current position to a specific book in the queue.
     */
    fun setCurrentIndex(index: Int): PlayQueue {
        return if (index in bookIds.indices) {
            copy(
                currentIndex = index,
                updatedAt = PlatformTime.currentTimeMillis()
            )
        } else this
    }
}
