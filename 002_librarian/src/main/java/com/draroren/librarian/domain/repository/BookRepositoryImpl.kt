package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.local.LibraryDuplicateMerger
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val metadataService: MetadataService,
    private val fileOperations: PlatformFileOperations,
    private val remoteRepository: com.draroren.librarian.data.repository.BookRepository? = null
) : BookRepository {

    /**
     * SupervisorJob keeps one failed background job from cancelling the others started in this
     * scope.
     */
    private val repositoryScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val syncLibraryMutex = Mutex()
    private val writerStartLock = Mutex()
    private var writersStarted = false
    private var coverMigrationStarted = false

    private val duplicateMerger = LibraryDuplicateMerger(database, fileOperations)

    /**
     * Runs [block] while holding [writerStartLock]. If the lock is already
     * held, [block] is skipped.
     */
    private inline fun underStartLock(block: () -> Unit) {
        // tryLock never suspends, so this works from non-suspending code; a concurrent holder
        // makes the call a no-op rather than a wait.
        if (!writerStartLock.tryLock()) return
        try {
            block()
        } finally {
            writerStartLock.unlock()
        }
    }

    private val progressJson = Json { ignoreUnknownKeys = true }

    companion object {
        private const val TAG = "BookRepository"
        private const val EXPORT_INTERVAL_MS = 60_000L
        private const val METADATA_FETCH_CONCURRENCY = 8

        /** Minimum length of a listening session that counts as valid. */
        private const val MIN_VALID_LISTENING_SESSION_MS = 60_000L

        const val DUPLICATE_MARKER_FILENAME = "librarian-duplicate-of.json"
    }


    /**
     * Proposes author-prefixed relative paths for a bare file name, each paired
     * with its matching cover path:
     *  - `Author/Series/file` first, when a non-blank series is given,
     *  - then `Author/file`.
     * Returns an empty list for blank input, URIs, paths that already contain a
     * directory, or a blank/missing author.
     */
    internal fun proposeAuthorPrefixedPaths(
        contentPath: String,
        localCoverPath: String?,
        author: String?,
        series: String? = null
    ): List<Pair<String, String?>> {
        // Only one leading slash is removed, so "/book.m4b" becomes "book.m4b" before the checks
        // below.
        val content = contentPath.trim().removePrefix("/")
        if (content.isBlank()) return emptyList()
        // URLs and content Uris are never prefixed.
        if (content.startsWith("content://") || content.startsWith("file://") ||
            content.startsWith("http://") || content.startsWith("https://")
        ) return emptyList()
        // Paths that already have a directory component are left alone.
        if (content.contains('/')) return emptyList()

        val authorPrefix = author?.trim()?.takeIf { it.isNotBlank() } ?: return emptyList()
        val seriesPrefix = series?.trim()?.takeIf { it.isNotBlank() }

        val candidates = mutableListOf<Pair<String, String?>>()
        // The series path is listed first so it is tried before the author-only path. For author
        // "A", series "S" and "x.m4b", the result is "A/S/x.m4b" then "A/x.m4b".
        if (seriesPrefix != null) {
            val repaired = "$authorPrefix/$seriesPrefix/$content"
            candidates += repaired to buildCoverPath(localCoverPath, content, repaired)
        }
        val authorOnly = "$authorPrefix/$content"
        candidates += authorOnly to buildCoverPath(localCoverPath, content, authorOnly)
        return candidates
    }

    private fun maybeStartCoverMigration() {
        // Skip if another start currently holds the lock.
        if (!writerStartLock.tryLock()) return
        try {
            maybeStartCoverMigrationLocked()
        } finally {
            writerStartLock.unlock()
        }
    }

    /**
     * Called with writerStartLock held, as maybeStartCoverMigration does, so the check and the set
     * of the latch happen together.
     */
    private fun maybeStartCoverMigrationLocked() {
        if (coverMigrationStarted) return
        // Latch before launching so repeated calls start only one migration.
        // If paths cannot be validated, the latch is cleared so a later call
        // can try again.
        coverMigrationStarted = true
        repositoryScope.launch {
            delay(10_000)
            // An exception from the check counts as "cannot validate" and clears the latch like a
            // false result.
            val handlesValid = runCatching { fileOperations.canValidatePaths() }.getOrDefault(false)
            if (!handlesValid) {
                coverMigrationStarted = false
                return@launch
            }
            // Each pass handles at most 200 covers, and a failure is logged rather than rethrown.
            runCatching { migrateMissingLocalCovers(limit = 200) }
                .onFailure { Napier.w("cover migration failed", it, tag = TAG) }
        }
    }

    private var missingBookPrunerStarted = false

    private val _syncProgress = MutableStateFlow(SyncProgress())

    // Starts the pruning of books whose local files are missing, once, after a delay.
    private fun maybeStartMissingBookPrunerLocked() {
        if (missingBookPrunerStarted) return
        // This latch is never cleared, so pruning runs at most once per repository instance.
        missingBookPrunerStarted = true
        repositoryScope.launch {
            delay(15_000)
            pruneMissingLocalBooksFromDatabase()
        }
    }
}
