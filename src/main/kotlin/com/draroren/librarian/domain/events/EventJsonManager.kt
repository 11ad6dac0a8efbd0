package com.draroren.librarian.domain.events

import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Has no path separator, so it names a single file within a directory.
 */
private const val EVENTS_FILE_NAME = "events.json"

/**
 * Manages writing listening events to JSON files in book directories.
 *
 * Events are queued per book and written back to the book's `events.json` file
 * by a background loop every [batchIntervalMs]. Writes can be suspended, and
 * batches that fail to write are re-queued (deduped by event id).
 */
class EventJsonManager(
    private val eventRepository: EventRepository,
    private val json: Json,
    private val fileOperations: PlatformFileOperations,
    private val bookRepository: BookRepository,
    private val batchIntervalMs: Long = 10_000 // 10 seconds
) {

    companion object {
        private const val TAG = "EventJsonManager"
        // Upper bound on queued events across all books; beyond it the oldest are dropped.
        private const val PENDING_WRITE_MAX_EVENTS = 5_000
    }

    private suspend fun getBookDirectory(bookId: Int): String? =
        bookRepository.getBook(bookId).getOrThrow()?.contentPath

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Pending events to write to JSON: bookId -> list of events
    private val pendingWrites = mutableMapOf<Int, MutableList<ListeningEvent>>()
    /**
     * Guards pendingWrites only. File reads and writes happen outside it.
     */
    private val writeMutex = Mutex()

    private var isStarted = false
    private var writeLoopJob: Job? = null
    private var writesSuspended = false

    /**
     * State of a JSON write operation.
     */
    sealed class WriteState {
        object Idle : WriteState()
        data class Writing(val bookCount: Int) : WriteState()
        data class Error(val message: String) : WriteState()
    }

    private val _writeState = MutableStateFlow<WriteState>(WriteState.Idle)
    val writeState: StateFlow<WriteState> = _writeState.asStateFlow()

    /**
     * Start the background write loop.
     */
    fun start() {
        if (isStarted) return
        isStarted = true

        writeLoopJob = scope.launch {
            while (isStarted) {
                // The delay comes first, so the first flush happens one full interval after start.
                // stop() cancels the job while it is waiting here.
                delay(batchIntervalMs)
                // While suspended, events keep accumulating, bounded by PENDING_WRITE_MAX_EVENTS.
                if (!writesSuspended) {
                    flushPendingWrites()
                }
            }
        }

        Napier.d("EventJsonManager started with ${batchIntervalMs}ms batch interval", tag = TAG)
    }

    /**
     * Suspend or resume JSON write operations.
     */
    fun setWritesSuspended(suspended: Boolean) {
        writesSuspended = suspended
    }

    /**
     * Stop the background write loop.
     */
    fun stop() {
        isStarted = false
        writeLoopJob?.cancel()
        writeLoopJob = null
    }

    /**
     * Queue an event for JSON write-back.
     * Does NOT write to database - caller is responsible for that.
     */
    suspend fun queueEventWrite(event: ListeningEvent) {
        // Events without a positive bookId cannot be placed in a book directory and are discarded.
        if (event.bookId <= 0) return
        writeMutex.withLock {
            pendingWrites.getOrPut(event.bookId) { mutableListOf() }.add(event)
            trimPendingWritesLocked()
        }
    }

    /**
     * Queue multiple events for JSON write-back.
     * Does NOT write to database - caller is responsible for that.
     */
    suspend fun queueEventsWrite(events: List<ListeningEvent>) {
        val validEvents = events.filter { it.bookId > 0 }
        if (validEvents.isEmpty()) return
        writeMutex.withLock {
            validEvents.forEach { event ->
                pendingWrites.getOrPut(event.bookId) { mutableListOf() }.add(event)
            }
            trimPendingWritesLocked()
        }
    }

    /**
     * Bound the pending-write queue by dropping the oldest events. Caller must hold [writeMutex].
     */
    private fun trimPendingWritesLocked() {
        val total = pendingWrites.values.sumOf { it.size }
        if (total <= PENDING_WRITE_MAX_EVENTS) return

        // For example, 5,003 queued events drop the 3 with the smallest timestampMs, whichever
        // books they belong to. sortedBy is stable, so on equal timestamps the later-queued events
        // survive.
        val droppedCount = total - PENDING_WRITE_MAX_EVENTS
        // Keep the newest PENDING_WRITE_MAX_EVENTS by timestamp across all books.
        val keep = pendingWrites.entries.flatMap { (bookId, events) ->
            events.map { bookId to it }
        }.sortedBy { it.second.timestampMs }
            .takeLast(PENDING_WRITE_MAX_EVENTS)
            .groupBy({ it.first }, { it.second })
        // Books whose events were all dropped are absent from keep, so they leave the map entirely
        // rather than keeping an empty list.
        pendingWrites.clear()
        keep.forEach { (bookId, events) ->
            pendingWrites[bookId] = events.toMutableList()
        }
        Napier.w(
            "events.json write queue exceeded $PENDING_WRITE_MAX_EVENTS pending - dropped " +
                "$droppedCount oldest events (DB log unaffected)",
            tag = TAG,
        )
    }

    /**
     * Immediately flush all pending writes to JSON.
     */
    suspend fun flushPendingWrites() {
        val eventsToWrite: Map<Int, List<ListeningEvent>> =
            writeMutex.withLock {
                if (pendingWrites.isEmpty()) {
                    return
                }
                // The queue is swapped out under the lock and written after it is released, so
                // callers queueing events never wait on file I/O. Events queued during a flush go
                // into a fresh map and are picked up next round.
                val copy = pendingWrites.toMap()
                pendingWrites.clear()
                copy
            }
        if (eventsToWrite.isEmpty()) return

        // bookCount is the number of books in this batch, not the number of events.
        _writeState.value = WriteState.Writing(eventsToWrite.size)
        val completedBooks = mutableSetOf<Int>()

        // CancellationException must be caught before Exception because it is itself an Exception.
        // Otherwise cancellation would be logged as an error and swallowed.
        try {
            // The loop stops at the first failing book. That book and every book after it are
            // missing from completedBooks, so all of them are re-queued whole.
            for ((bookId, events) in eventsToWrite) {
                writeEventsToJson(bookId, events)
                completedBooks.add(bookId)
            }
            _writeState.value = WriteState.Idle
            val totalEvents = eventsToWrite.values.sumOf { it.size }
            Napier.d("Flushed $totalEvents events to JSON for ${eventsToWrite.size} books", tag = TAG)
        } catch (e: CancellationException) {
            // Cancellation mid-write must not drop the batch.
            withContext(NonCancellable) { requeueUnwritten(eventsToWrite, completedBooks) }
            // The re-queue runs under NonCancellable because withLock suspends and would throw
            // again in an already-cancelled coroutine. Rethrowing keeps cancellation propagating.
            throw e
        } catch (e: Exception) {
            // Re-queue events that were not fully written
            requeueUnwritten(eventsToWrite, completedBooks)
            _writeState.value = WriteState.Error(UserErrors.message(e))
            Napier.e("Failed to flush events to JSON", e, tag = TAG)
        }
    }

    /**
     * Re-queue every event of books that were not fully written.
     *
     * Dedupes only by event id against what is already queued. Books in [completedBooks]
     * are skipped.
     */
    private suspend fun requeueUnwritten(
        eventsToWrite: Map<Int, List<ListeningEvent>>,
        completedBooks: Set<Int>,
    ) {
        writeMutex.withLock {
            for ((bookId, events) in eventsToWrite) {
                if (bookId in completedBooks) continue
                val pending = pendingWrites.getOrPut(bookId) { mutableListOf() }
                // Only ids already pending are checked. A newer copy of the same event queued
                // during the flush wins over the re-queued one. Appended events may be out of
                // timestamp order, which the write sorts anyway.
                val pendingIds = pending.map { it.id }.toSet()
                for (event in events) {
                    if (event.id !in pendingIds) {
                        pending.add(event)
                    }
                }
            }
            trimPendingWritesLocked()
        }
    }

    /**
     * Write events to a book's events.json file.
     * Reads existing events, merges new events, and writes back.
     */
    private suspend fun writeEventsToJson(bookId: Int, newEvents: List<ListeningEvent>) {
        if (bookId <= 0) return
        try {
            val bookDir = getBookDirectory(bookId)
            // Returning here counts the book as written. Its events are not re-queued and are not
            // written anywhere.
            if (bookDir == null) {
                Napier.w("Cannot write events for book $bookId: directory not found", tag = TAG)
                return
            }

            // Read existing events.json if present. RAW bytes are retained (not just the decoded
            // list) so a corrupt file can be backed up verbatim before being overwritten.
            val existingFileBytes = fileOperations.readFile(bookDir, "events.json")

            // An unparseable file is set aside verbatim as events.json.corrupt and writing
            // proceeds with a fresh list. Read errors are not caught here and propagate to
            // the caller.
            val existingEvents = try {
                existingFileBytes?.let {
                    json.decodeFromString<EventsJsonWrapper>(it.decodeToString()).events
                } ?: emptyList()
            } catch (e: Exception) {
                Napier.w("Failed to parse existing events.json for book $bookId; backing " +
                    "up corrupt file and starting fresh", e, tag = TAG)
                // A failed backup is only logged. The corrupt file is still overwritten below.
                runCatching {
                    existingFileBytes?.let {
                        fileOperations.writeFile(bookDir, "events.json.corrupt", it)
                    }
                }.onFailure {
                    Napier.w("Failed to back up corrupt events.json for book $bookId",
                        it, tag = TAG)
                }
                emptyList()
            }

            // Merge events: index by ID to avoid duplicates
            val eventMap = existingEvents.associateBy { it.id }.toMutableMap()
            // On an id clash the queued event replaces the one already in the file.
            newEvents.forEach { event ->
                eventMap[event.id] = event
            }

            // Sort by timestamp and create wrapper
            val sortedEvents = eventMap.values.sortedBy { it.timestampMs }
            val wrapper = EventsJsonWrapper(
                bookId = bookId,
                events = sortedEvents,
                lastUpdated = PlatformTime.currentTimeMillis()
            )

            // Serialize and write
            val jsonContent = json.encodeToString(EventsJsonWrapper.serializer(), wrapper)

            // Replace the existing events.json with the merged content.
            fileOperations.replaceFile(
                directoryPath = bookDir,
                fileName = EVENTS_FILE_NAME,
                bytes = jsonContent.encodeToByteArray()
            )

            Napier.d("Wrote ${sortedEvents.size} events to $bookDir/events.json", tag = TAG)
        } catch (e: Exception) {
            Napier.e("Failed to write events.json for book $bookId", e, tag = TAG)
            throw e
        }
    }

    /**
     * Load events from a book's JSON file.
     */
    suspend fun loadEventsFromJson(bookId: Int, bookDir: String): List<ListeningEvent> {
        // A missing file, a read error and an unparseable file all yield an empty list, so callers
        // cannot tell them apart.
        return try {
            val fileData = fileOperations.readFile(bookDir, "events.json")
            if (fileData == null) {
                return emptyList()
            }
            val wrapper = json.decodeFromString<EventsJsonWrapper>(fileData.decodeToString())
            Napier.d("Loaded ${wrapper.events.size} events from $bookDir/events.json", tag = TAG)
            wrapper.events
        } catch (e: Exception) {
            Napier.e("Failed to load events.json for book $bookId from $bookDir", e, tag = TAG)
            emptyList()
        }
    }

    /**
     * Import events from a book's JSON file into the database.
     * Skips events that already exist (by ID).
     * Returns the number of new events imported.
     */
    suspend fun importEventsFromJson(bookId: Int, bookDir: String): Int {
        return try {
            val jsonEvents = loadEventsFromJson(bookId, bookDir)
            // An empty or failed load imports nothing and returns 0 without querying the database.
            if (jsonEvents.isEmpty()) return 0

            // Get existing event IDs from database using bulk query to avoid N+1
            val existingEventIds = eventRepository.getEventsForBook(bookId)
                .map { it.id }
                .toSet()

            // Filter to only new events
            val newEvents = jsonEvents.filter { it.id !in existingEventIds }

            if (newEvents.isEmpty()) {
                Napier.d("No new events to import for book $bookId", tag = TAG)
                return 0
            }

            // Insert new events
            eventRepository.insertEvents(newEvents)
            Napier.i("Imported ${newEvents.size} events from JSON for book $bookId", tag = TAG)
            newEvents.size
        } catch (e: Exception) {
            Napier.e("Failed to import events from JSON for book $bookId", e, tag = TAG)
            0
        }
    }

    /**
     * Import events from the JSON files of all given books.
     * Returns the total number of new events imported.
     */
    suspend fun importAllEventsFromJson(bookDirectories: Map<Int, String>): Int {
        var totalImported = 0
        for ((bookId, bookDir) in bookDirectories) {
            // A failing book contributes 0 and does not stop the remaining books.
            totalImported += importEventsFromJson(bookId, bookDir)
        }
        Napier.i("Imported $totalImported total events from JSON across ${bookDirectories.size} books", tag = TAG)
        return totalImported
    }
}
