/*
 * Runs book metadata scans through bookRepository.scanAndImportBook on a background coroutine
 * scope and reports progress through one shared state flow. queueBook handles one book on its own
 * untracked coroutine. queueBooks and refreshAllBooks each cancel the tracked currentJob before
 * starting, so only one batch is tracked at a time. Every path writes the same _state, so the last
 * writer wins; batches end in Idle and only log per-book failures. cancel stops the tracked batch,
 * and shutdown also cancels the scope, so coroutines launched here afterwards do not run.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.repository.BookRepository

import io.github.aakira.napier.Napier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Background worker for processing book metadata.
 * Handles queuing and processing of metadata extraction tasks.
 */
class BackgroundMetadataWorker(
    private val bookRepository: BookRepository,
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling its siblings or the scope, and
     * Dispatchers.Default runs the scans off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Written by every operation, so a single-book result can overwrite a batch's Progress and the
     * reverse; observers see only the latest value.
     */
    private val _state = MutableStateFlow<WorkerState>(WorkerState.Idle)
    val state: StateFlow<WorkerState> = _state.asStateFlow()

    /**
     * Holds only the batch started by queueBooks or refreshAllBooks; queueBook coroutines are
     * never stored here, so cancel() and a new batch leave them running.
     */
    private var currentJob: Job? = null

    /**
     * Represents the current state of the background worker.
     */
    sealed class WorkerState {
        object Idle : WorkerState()

        data class Processing(
            val bookId: Int,
            val bookTitle: String,
            val currentStep: String,
        ) : WorkerState()

        /**
         * processed is the zero-based index of the book being started, so a three-book batch
         * reports 0, 1 and 2 of 3 and then goes straight to Idle.
         */
        data class Progress(
            val processed: Int,
            val total: Int,
            val currentBook: String?,
        ) : WorkerState()

        /**
         * bookId is null when the failure belongs to a whole batch rather than one book.
         */
        data class Error(
            val message: String,
            val bookId: Int?,
        ) : WorkerState()
    }

    /**
     * Queues a single book for metadata processing.
     *
     * @param bookId The ID of the book to process
     * @param contentPath The content path of the book
     * @param bookTitle The title of the book (for progress display)
     */
    fun queueBook(
        bookId: Int,
        contentPath: String,
        bookTitle: String,
    ) {
        scope.launch {
            try {
                _state.value = WorkerState.Processing(bookId, bookTitle, "Starting metadata extraction")
                Napier.i("Processing metadata for book $bookId: $bookTitle", tag = TAG)

                // A failed Result is reported below as Error, while the catch covers exceptions
                // thrown out of the call itself.
                val result = bookRepository.scanAndImportBook(bookId, contentPath, null)

                if (result.isSuccess) {
                    Napier.i("Successfully processed metadata for book $bookId", tag = TAG)
                    _state.value = WorkerState.Idle
                } else {
                    val error = result.exceptionOrNull()
                    Napier.e("Failed to process metadata for book $bookId", error, TAG)
                    _state.value =
                        WorkerState.Error(
                            error?.message ?: "Unknown error processing metadata for book $bookId",
                            bookId,
                        )
                }
            } catch (e: Exception) {
                Napier.e("Exception processing book $bookId", e, TAG)
                _state.value =
                    WorkerState.Error(
                        e.message ?: "Unknown error queueing metadata for book $bookId",
                        bookId,
                    )
            }
        }
    }

    /**
     * Queues multiple books for metadata processing.
     *
     * @param books List of (bookId, contentPath, bookTitle) to process
     */
    fun queueBooks(books: List<Triple<Int, String, String>>) {
        // Cancelling the previous batch first keeps at most one tracked batch writing Progress.
        currentJob?.cancel()
        currentJob =
            scope.launch {
                try {
                    val total = books.size
                    books.forEachIndexed { index, (bookId, filePath, bookTitle) ->
                        if (!isActive) return@launch

                        _state.value = WorkerState.Progress(index, total, bookTitle)
                        Napier.i("Processing metadata [$index/$total]: $bookTitle", tag = TAG)

                        // A failure is only logged and the loop moves on, so one bad book never
                        // ends the batch or sets Error.
                        val result = bookRepository.scanAndImportBook(bookId, filePath, null)

                        if (result.isFailure) {
                            val error = result.exceptionOrNull()
                            Napier.w("Failed to process book $bookId: ${error?.message}", tag = TAG)
                        }

                        // Small delay between books
                        delay(100)
                    }

                    _state.value = WorkerState.Idle
                    Napier.i("Completed processing $total books", tag = TAG)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // This catch must come before the Exception catch because
                    // CancellationException is itself an Exception; cancellation also reaches here
                    // from delay between books.
                    Napier.i("Background processing cancelled", tag = TAG)
                    // Only the batch still stored in currentJob resets to Idle, so a batch
                    // replaced by a newer one or cleared by cancel() leaves the state to its
                    // successor. Rethrowing keeps the coroutine cancelled.
                    if (currentJob === coroutineContext[Job]) _state.value = WorkerState.Idle
                    throw e
                } catch (e: Exception) {
                    Napier.e("Exception during batch processing", e, TAG)
                    _state.value =
                        WorkerState.Error(
                            e.message ?: "Unknown error during batch metadata processing",
                            null,
                        )
                }
            }
    }

    /**
     * Refreshes metadata for all books in the library.
     * Loads the book list inside the coroutine.
     */
    fun refreshAllBooks() {
        currentJob?.cancel()
        currentJob =
            scope.launch {
                try {
                    // The 0 and "All Books" fill the Processing fields for the whole-library run.
                    _state.value = WorkerState.Processing(0, "All Books", "Queueing metadata refresh")
                    Napier.i("Starting queued metadata refresh for all books", tag = TAG)

                    val localBooksResult = bookRepository.getLocalBooks()
                    // A failed lookup is treated like an empty library: the worker returns to Idle
                    // without reporting Error.
                    val localBooks = localBooksResult.getOrNull() ?: emptyList()
                    if (localBooks.isEmpty()) {
                        Napier.i("No local books to refresh", tag = TAG)
                        _state.value = WorkerState.Idle
                        return@launch
                    }

                    // Queue each book as its own job to process them concurrently.
                    val jobs = localBooks.map { book ->
                        launch {
                            // Each launch is a child of the batch coroutine, so cancelling
                            // currentJob also cancels every in-flight book. Books without a
                            // contentPath end their child at once.
                            val filePath = book.contentPath ?: return@launch
                            // getOrThrow turns a failed Result into an exception so runCatching
                            // can log it, and nothing escapes to cancel the parent batch or its
                            // siblings.
                            runCatching {
                                bookRepository.scanAndImportBook(book.id, filePath, book).getOrThrow()
                            }.onFailure { error ->
                                Napier.w(
                                    "Failed to refresh metadata for book ${book.id} (${book.title})",
                                    error,
                                    tag = TAG,
                                )
                            }
                        }
                    }

                    // Wait for all book jobs to complete before marking the worker as Idle
                    jobs.forEach { it.join() }

                    Napier.i("Completed queued metadata refresh for ${localBooks.size} books", tag = TAG)
                    _state.value = WorkerState.Idle
                } catch (e: kotlinx.coroutines.CancellationException) {
                    Napier.i("Refresh cancelled", tag = TAG)
                    // Same guard as in queueBooks.
                    if (currentJob === coroutineContext[Job]) _state.value = WorkerState.Idle
                    throw e
                } catch (e: Exception) {
                    Napier.e("Exception during queued refresh", e, TAG)
                    _state.value =
                        WorkerState.Error(
                            e.message ?: "Unknown error during queued metadata refresh",
                            null,
                        )
                }
            }
    }

    /**
     * Cancels any ongoing processing.
     */
    fun cancel() {
        // Clearing currentJob before the cancelled batch reaches its catch makes that catch skip
        // its own Idle write, leaving the Idle set below as the final state.
        currentJob?.cancel()
        currentJob = null
        _state.value = WorkerState.Idle
        Napier.i("Background processing cancelled", tag = TAG)
    }

    /**
     * Shuts down the background worker and cancels all processing.
     */
    fun shutdown() {
        cancel()
        // Cancelling the scope also stops queueBook coroutines, which cancel() does not reach.
        scope.cancel()
        Napier.i("Background metadata worker shut down", tag = TAG)
    }

    companion object {
        /**
         * Napier tag shared by every log line of this worker.
         */
        private const val TAG = "MetadataWorker"
    }
}
