/*
 * Repairs a downloaded book's local files against its download manifest and publishes per-book
 * progress. sync claims a per-book mutex without waiting. runSync then resolves the book's
 * directory and manifest, loads the stored fingerprint and measures each manifest file's local
 * size. It passes these to planIntegritySync, repairs each planned entry through the transfer, and
 * saves a new fingerprint only after every repair succeeds. Each state change goes through
 * setState into one shared map keyed by book id.
 */
package com.draroren.librarian.domain.integrity

import com.draroren.librarian.domain.download.DownloadManifestResolver
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.UserErrors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Orchestrates manifest-based integrity repair for downloaded books.
 *
 * One run per book at a time. State is published per book for UI observation. When no
 * transfer strategy is supplied, [isAvailable] is false.
 */
class BookIntegrityReconciler(
    private val manifestResolver: DownloadManifestResolver,
    private val fileOperations: PlatformFileOperations,
    private val fingerprintStore: ManifestFingerprintStore,
    private val repairTransfer: ManifestRepairTransfer? = null,
) {
    /**
     * Latest state per book id; each update replaces the whole map, so collectors of states see a
     * new value.
     */
    private val mutableStates = MutableStateFlow<Map<Int, IntegritySyncState>>(emptyMap())
    val states: StateFlow<Map<Int, IntegritySyncState>> = mutableStates.asStateFlow()
    /**
     * Serializes the read-modify-write of the map so concurrent updates for different books do not
     * drop each other.
     */
    private val stateMutex = Mutex()
    /**
     * One mutex per book id, created on first use and never removed. It is only accessed under
     * mutexRegistryMutex because a plain mutableMapOf is not safe for concurrent access.
     */
    private val mutexRegistry = mutableMapOf<Int, Mutex>()
    private val mutexRegistryMutex = Mutex()

    val isAvailable: Boolean
        get() = repairTransfer != null

    /** A downloaded API book without a backend id and with a local content path can be synced. */
    fun isEligible(book: Book, isAuthenticated: Boolean): Boolean =
        isAvailable &&
            isAuthenticated &&
            book.isDownloaded &&
            book.apiId != null &&
            book.backendId == null &&
            !book.contentPath.isNullOrBlank()

    /**
     * Books that have never been synced report Idle.
     */
    fun stateFor(bookId: Int): IntegritySyncState = states.value[bookId] ?: IntegritySyncState.Idle

    suspend fun sync(book: Book): Result<IntegritySyncPlan> {
        val bookMutex = mutexFor(book.id)
        // tryLock does not suspend, so a second call for the same book returns a failure at once
        // instead of queueing.
        if (!bookMutex.tryLock()) {
            // An earlier invocation owns this book; fail fast without touching its state.
            return Result.failure(IllegalStateException("Sync / Fix is already running for this book."))
        }
        // The outer finally releases the book's lock on every path, including the rethrown
        // cancellation.
        return try {
            try {
                Result.success(runSync(book))
            } catch (error: CancellationException) {
                // Record the cancellation even though this coroutine is cancelled, then rethrow.
                withContext(NonCancellable) { setState(book.id, IntegritySyncState.Cancelled) }
                throw error
            } catch (error: Throwable) {
                // Any other error, including one raised by a failed repair, is recorded as Failed
                // and returned as a failure instead of being thrown.
                setState(book.id, IntegritySyncState.Failed(UserErrors.message(error)))
                Result.failure(error)
            }
        } finally {
            bookMutex.unlock()
        }
    }

    private suspend fun runSync(book: Book): IntegritySyncPlan {
        val transfer = repairTransfer
            ?: throw IllegalStateException("Sync / Fix is not available on this platform.")
        val contentPath = book.contentPath
            ?: throw IllegalStateException("This downloaded book has no local directory.")
        val resolvedDirectory = fileOperations.resolvePath(contentPath)

        // Resolve the manifest first; nothing is written before this completes.
        val manifest = manifestResolver.resolve(book)
            ?: throw IllegalStateException("No download manifest for '${book.title}'.")
        val stored = fingerprintStore.load(book.id)

        // Sizes are keyed by filename, so a repeated filename keeps its last size. Three manifest
        // files publish Verifying(1,3), then (2,3), then (3,3). When resolveChildPath gives null,
        // an empty path is measured.
        val localSizes = buildMap {
            manifest.files.forEachIndexed { index, file ->
                currentCoroutineContext().ensureActive()
                setState(book.id, IntegritySyncState.Verifying(index + 1, manifest.files.size))
                put(
                    file.filename,
                    fileOperations.getFileSize(
                        fileOperations.resolveChildPath(resolvedDirectory, file.filename).orEmpty(),
                    ),
                )
            }
        }

        val plan = planIntegritySync(manifest.files, stored, localSizes)
        // Checking for cancellation before each file lets a cancel stop the run between repairs.
        plan.repairEntries.forEachIndexed { index, entry ->
            currentCoroutineContext().ensureActive()
            setState(
                book.id,
                IntegritySyncState.Repairing(index + 1, plan.repairEntries.size, entry.file.filename),
            )
            // getOrThrow turns a failed repair into an exception. This skips the remaining repairs
            // and the fingerprint save, so the next run plans against the old fingerprint.
            transfer.repair(resolvedDirectory, entry.file).getOrThrow()
        }

        // Store the manifest fingerprint once all repairs have succeeded.
        fingerprintStore.save(
            book.id,
            ManifestFingerprint(
                revision = manifest.generatedAt,
                files = manifest.files.map {
                    ManifestFingerprintFile(it.filename, it.size, it.checksum)
                },
            ),
        )
        // With four repair entries of which one is UPDATED, the result is Complete(checkedFiles,
        // 1, 4).
        val updated = plan.repairEntries.count { it.disposition == IntegrityFileDisposition.UPDATED }
        setState(
            book.id,
            IntegritySyncState.Complete(plan.checkedFiles, updated, plan.repairEntries.size),
        )
        return plan
    }

    /**
     * Guards getOrPut so two concurrent first calls for a book cannot create two different
     * mutexes.
     */
    private suspend fun mutexFor(bookId: Int): Mutex = mutexRegistryMutex.withLock {
        mutexRegistry.getOrPut(bookId) { Mutex() }
    }

    private suspend fun setState(bookId: Int, state: IntegritySyncState) {
        stateMutex.withLock {
            mutableStates.value = mutableStates.value + (bookId to state)
        }
    }
}
