/*
 * Declares storage for named play queues of book ids: creating, reading, observing, updating and
 * deleting them, and tracking an active queue.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.model.PlayQueue

import kotlinx.coroutines.flow.Flow

interface PlayQueueRepository {
    suspend fun createQueue(name: String, bookIds: List<Int>): PlayQueue
    suspend fun getQueue(id: String): PlayQueue?
    suspend fun getAllQueues(): List<PlayQueue>
    /**
     * Unlike getAllQueues, which returns one snapshot, this returns a Flow that can emit the queue
     * list repeatedly.
     */
    fun observeQueues(): Flow<List<PlayQueue>>
    suspend fun updateQueue(queue: PlayQueue)
    suspend fun deleteQueue(id: String)
    suspend fun getActiveQueue(): PlayQueue?
    suspend fun setActiveQueue(id: String)
    suspend fun clearActiveQueue()
}
