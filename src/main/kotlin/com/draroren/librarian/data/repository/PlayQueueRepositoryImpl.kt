/*
 * Keeps the play queues in a MutableStateFlow that every read and observer uses, and mirrors the
 * whole list as one JSON string in the preferences table under a fixed key. The active queue id is
 * held in its own field and stored under a second key. Construction loads both values. Each
 * mutation builds a new list from the current flow value and hands it to saveQueues, which
 * publishes the list before writing it, so observers see a change even when the write fails.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * In-memory implementation of PlayQueueRepository.
 * Persists queues to key-value storage.
 */
class PlayQueueRepositoryImpl(
  private val database: LibrarianDatabase,
  private val json: Json
) : PlayQueueRepository {

  /**
   * The list is replaced wholesale on every change and never mutated in place, so each emission is
   * a distinct snapshot.
   */
  private val _queuesFlow = MutableStateFlow<List<PlayQueue>>(emptyList())
  /**
   * This is kept apart from the queues' isActive flags, and getActiveQueue resolves through this
   * id alone, so an id with no matching queue yields null.
   */
  private var activeQueueId: String? = null

  companion object {
    private const val QUEUES_PREF_KEY = "play_queues"
    private const val ACTIVE_QUEUE_PREF_KEY = "active_queue_id"
  }

  init {
    // Load queues from storage on initialization
    loadQueues()
  }

  private fun loadQueues() {
    // If reading or decoding throws, both the list and the active id reset, so a corrupt stored
    // value starts the repository empty; the stored value stays until the next save overwrites it.
    try {
      val preference = database.preferencesQueries.selectByKey(QUEUES_PREF_KEY).executeAsOneOrNull()
      if (preference != null) {
        val queues = json.decodeFromString(
          ListSerializer(PlayQueue.serializer()),
          preference.value_
        )
        _queuesFlow.value = queues
      }
      
      val activePref = database.preferencesQueries.selectByKey(ACTIVE_QUEUE_PREF_KEY).executeAsOneOrNull()
      activeQueueId = activePref?.value_
    } catch (_: Exception) {
      _queuesFlow.value = emptyList()
      activeQueueId = null
    }
  }

  /**
   * The flow is set first and a failed write is only logged, so memory and storage can differ
   * until a later save succeeds.
   */
  private fun saveQueues(queues: List<PlayQueue>) {
    _queuesFlow.value = queues
    runCatching {
      val queuesJson = json.encodeToString(
        ListSerializer(PlayQueue.serializer()),
        queues
      )
      database.preferencesQueries.insertOrReplace(QUEUES_PREF_KEY, queuesJson)
    }.onFailure { e ->
      Napier.w("PlayQueueRepositoryImpl: Failed to persist queues: ${e.message}")
    }
  }

  override suspend fun createQueue(
    name: String,
    bookIds: List<Int>
  ): PlayQueue {
    // createdAt and updatedAt each read the clock separately, so they may differ by a millisecond.
    val queue = PlayQueue(
      id = generateUUID(),
      name = name,
      bookIds = bookIds,
      createdAt = PlatformTime.currentTimeMillis(),
      updatedAt = PlatformTime.currentTimeMillis()
    )
    val currentQueues = _queuesFlow.value
    // The new queue is appended, so the list keeps creation order.
    saveQueues(currentQueues + queue)
    return queue
  }

  override suspend fun getQueue(id: String): PlayQueue? {
    return _queuesFlow.value.firstOrNull { it.id == id }
  }

  override suspend fun getAllQueues(): List<PlayQueue> {
    return _queuesFlow.value
  }

  override fun observeQueues(): Flow<List<PlayQueue>> {
    return _queuesFlow.asStateFlow()
  }

  override suspend fun updateQueue(queue: PlayQueue) {
    // If no queue has this id, the list is unchanged and the queue is not added, but storage is
    // still rewritten.
    val updatedQueues = _queuesFlow.value.map {
      if (it.id == queue.id) queue else it
    }
    saveQueues(updatedQueues)
  }

  override suspend fun deleteQueue(id: String) {
    val updatedQueues = _queuesFlow.value.filter { it.id != id }
    saveQueues(updatedQueues)
    // This runs after the filtered list is saved, so clearActiveQueue saves that filtered list a
    // second time with every isActive set to false.
    if (activeQueueId == id) {
      clearActiveQueue()
    }
  }

  override suspend fun getActiveQueue(): PlayQueue? {
    return activeQueueId?.let { getQueue(it) }
  }

  /**
   * The id is stored even if no queue has it; then every queue gets isActive false and
   * getActiveQueue returns null.
   */
  override suspend fun setActiveQueue(id: String) {
    activeQueueId = id
    runCatching {
      database.preferencesQueries.insertOrReplace(ACTIVE_QUEUE_PREF_KEY, id)
    }.onFailure { e ->
      Napier.w("PlayQueueRepositoryImpl: Failed to persist active queue id: ${e.message}")
    }
    val updatedQueues = _queuesFlow.value.map {
      it.copy(isActive = it.id == id)
    }
    saveQueues(updatedQueues)
  }

  override suspend fun clearActiveQueue() {
    activeQueueId = null
    runCatching {
      database.preferencesQueries.deleteByKey(ACTIVE_QUEUE_PREF_KEY)
    }.onFailure { e ->
      Napier.w("PlayQueueRepositoryImpl: Failed to clear active queue id: ${e.message}")
    }
    val updatedQueues = _queuesFlow.value.map {
      it.copy(isActive = false)
    }
    saveQueues(updatedQueues)
  }

  /**
   * The format is the current millis, a hyphen, and a random number from 0 to 99999.
   */
  private fun generateUUID(): String {
    // Use time + random to mimic UUID
    return "${PlatformTime.currentTimeMillis()}-${Random.nextInt(100000)}"
  }
}
