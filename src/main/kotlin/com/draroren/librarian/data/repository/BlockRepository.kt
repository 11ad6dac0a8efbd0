package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.model.BlockedEntity
import kotlinx.coroutines.flow.Flow

/**
 * Contract for the block system.
 */
interface BlockRepository {
    /**
     * Live stream of blocked entries.
     */
    fun observeBlocked(): Flow<List<BlockedEntity>>

    // ── Mutations ────────────────────────────────────────────────────────────────────────────

    /**
     * Blocks a single book.
     *
     * @param bookId Book ID.
     * @param title  Human-readable title for display.
     */
    suspend fun blockBook(bookId: Int, title: String)

    /**
     * Blocks a whole author.
     * @param authorId  Server author ID, or null if only a name is available.
     * @param authorName Display name.
     */
    suspend fun blockAuthor(authorId: Int?, authorName: String)

    /**
     * Blocks a whole series.
     * @param seriesId  Server series ID, or null if only a name is available.
     * @param seriesName Display name.
     */
    suspend fun blockSeries(seriesId: Int?, seriesName: String)

    /**
     * Blocks a whole tag value.
     */
    suspend fun blockTag(tag: String)

    /**
     * Removes a block by its local id.
     */
    suspend fun unblock(id: String)

    /**
     * Suspending like every mutation here, so it must be called from a coroutine.
     */
    suspend fun pushPendingChanges()

    /**
     * The Boolean result lets callers branch on the outcome of the pull without catching anything.
     */
    suspend fun pullRemote(): Boolean
}
