/*
 * Keeps a local book database in step with audiobook folders on disk and with two sidecar files
 * per book folder, stats.json and librarian.json. Read calls return rows through dedupeForView and
 * also start, once, three background jobs on a shared scope: an export loop that drains the
 * pending-export queue, a missing-file pruner and a cover-path migration. Write calls update the
 * database first and then either write the book's files directly or mark the book dirty for the
 * export loop. validateBooks and syncLibrary repair paths, merge duplicates, import new folders
 * and refresh metadata. Start latches are guarded by writerStartLock, and library scans are
 * serialized by syncLibraryMutex.
 */
package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.HistoryResponse
import com.draroren.librarian.domain.local.BookIdentityRules
import com.draroren.librarian.domain.local.LibraryDuplicateMerger
import com.draroren.librarian.domain.local.LibraryScanner
import com.draroren.librarian.domain.local.ScannedBookFolder
import com.draroren.librarian.domain.metadata.BookConverters
import com.draroren.librarian.domain.metadata.LibrarianJsonMerge
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.metadata.StatsJsonSerializer
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.BookmarkInfo
import com.draroren.librarian.domain.model.FinishedBookKeys
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.filesystem.LibraryPaths
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Implements BookRepository over the local database and the platform file layer. remoteRepository
 * is optional: pullBookFromServer and batchFetchMetadata return a failure when it is null, and
 * getReadingHistory returns null. Constructing the class starts no work. Background jobs begin on
 * the first read that calls startWritersIfNeeded or maybeStartCoverMigration, and they run until
 * cleanup cancels the scope.
 */
class BookRepositoryImpl(
    internal val database: BookDatabase,
    internal val metadataService: MetadataService,
    internal val fileOperations: PlatformFileOperations,
    internal val remoteRepository: com.draroren.librarian.data.repository.BookRepository? = null
) : BookRepository {

    /**
     * Owns every background job and every fire-and-forget write in this class. SupervisorJob keeps
     * one failing child, such as a crashed cover migration, from cancelling the export loop or the
     * others. Once cleanup cancels it, later launches on this scope do not run.
     */
    private val repositoryScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Held across the whole merge-then-import step of syncLibrary, so two overlapping scans can't
     * both read the known paths before either inserts, and then import the same folder twice.
     */
    private val syncLibraryMutex = Mutex()
    /**
     * Guards the three start latches below. Callers take it with tryLock and never wait. A caller
     * that finds it held returns without starting anything, and relies on the holder to start the
     * jobs.
     */
    private val writerStartLock = Mutex()
    /**
     * Set once by startWritersIfNeededLocked and never cleared, not even by cleanup, so the export
     * loop can't be started twice or restarted after the scope is cancelled.
     */
    private var writersStarted = false
    /**
     * Latch for the one-off cover migration. The migration clears it again when path validation is
     * unavailable, so a later read call can retry.
     */
    private var coverMigrationStarted = false

    /**
     * A single merger instance shared by validateBooks and syncLibrary. Both call merge with the
     * current library root before they walk the books.
     */
    private val duplicateMerger = LibraryDuplicateMerger(database, fileOperations)

    /**
     * Runs [block] while holding [writerStartLock]. If the lock is already
     * held, [block] is skipped.
     */
    private inline fun underStartLock(block: () -> Unit) {
        if (!writerStartLock.tryLock()) return
        try {
            block()
        } finally {
            writerStartLock.unlock()
        }
    }

    /**
     * Lenient decoder used by persistMatchToJson to read an existing librarian.json. With
     * ignoreUnknownKeys, keys that LibrarianMetadata lacks don't make decoding fail. The original
     * text is still handed to LibrarianJsonMerge.merge afterwards.
     */
    private val progressJson = Json { ignoreUnknownKeys = true }

    companion object {
        private const val TAG = "BookRepository"
        /**
         * Pause between export passes. Each pass handles at most 50 pending entries, so a backlog
         * of 120 dirty books needs three passes and about two minutes to clear.
         */
        private const val EXPORT_INTERVAL_MS = 60_000L
        private const val METADATA_FETCH_CONCURRENCY = 8

        /** Minimum length of a listening session that counts as valid. */
        private const val MIN_VALID_LISTENING_SESSION_MS = 60_000L

        const val DUPLICATE_MARKER_FILENAME = "librarian-duplicate-of.json"

        // Schema version stamped into every stats.json written here.
        private const val STATS_VERSION = 1
        private const val COMPONENT = "BookRepository"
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
        // Only whitespace and one leading slash are stripped. For example, " /Book1 " becomes
        // "Book1", and "//Book1" becomes "/Book1", which then counts as having a directory and
        // yields nothing.
        val content = contentPath.trim().removePrefix("/")
        if (content.isBlank()) return emptyList()
        // URLs and content Uris are never prefixed.
        if (content.startsWith("content://") || content.startsWith("file://") ||
            content.startsWith("http://") || content.startsWith("https://")
        ) return emptyList()
        // Paths that already have a directory component are left alone.
        if (content.contains('/')) return emptyList()

        // A blank author ends the proposal. A blank series only drops the deeper candidate.
        val authorPrefix = author?.trim()?.takeIf { it.isNotBlank() } ?: return emptyList()
        val seriesPrefix = series?.trim()?.takeIf { it.isNotBlank() }

        // The order is significant: migrateMissingLocalCovers takes the first candidate that
        // exists on disk. Example: content "Book1", cover "Book1/cover.jpg", author "A", series
        // "S" gives [("A/S/Book1", "A/S/Book1/cover.jpg"), ("A/Book1", "A/Book1/cover.jpg")]. The
        // same inputs without a series give only the second pair.
        val candidates = mutableListOf<Pair<String, String?>>()
        if (seriesPrefix != null) {
            val repaired = "$authorPrefix/$seriesPrefix/$content"
            candidates += repaired to buildCoverPath(localCoverPath, content, repaired)
        }
        val authorOnly = "$authorPrefix/$content"
        candidates += authorOnly to buildCoverPath(localCoverPath, content, authorOnly)
        return candidates
    }

    /**
     * Entry point used by the read methods. Because it uses tryLock, a read never waits on another
     * caller that is currently starting jobs.
     */
    internal fun maybeStartCoverMigration() {
        // Skip if another start currently holds the lock.
        if (!writerStartLock.tryLock()) return
        try {
            maybeStartCoverMigrationLocked()
        } finally {
            writerStartLock.unlock()
        }
    }

    /**
     * Must run while writerStartLock is held, because it reads and sets coverMigrationStarted.
     * startWritersIfNeededLocked also calls it, so the first read starts the migration even
     * without this method's own entry point.
     */
    private fun maybeStartCoverMigrationLocked() {
        if (coverMigrationStarted) return
        // Latch before launching so repeated calls start only one migration.
        // If paths cannot be validated, the latch is cleared so a later call
        // can try again.
        coverMigrationStarted = true
        repositoryScope.launch {
            // The ten-second delay postpones the migration after the first read. One run repairs
            // at most 200 books.
            delay(10_000)
            // An exception from canValidatePaths counts as "cannot validate": the latch is cleared
            // and nothing is scanned.
            val handlesValid = runCatching { fileOperations.canValidatePaths() }.getOrDefault(false)
            if (!handlesValid) {
                coverMigrationStarted = false
                return@launch
            }
            // A failed or finished run leaves the latch set, so after one validated attempt the
            // migration does not run again for this repository instance.
            runCatching { migrateMissingLocalCovers(limit = 200) }
                .onFailure { Napier.w("cover migration failed", it, tag = TAG) }
        }
    }

    /**
     * Latch for the missing-file pruner. It is set under writerStartLock and never cleared, so the
     * prune runs at most once per instance.
     */
    private var missingBookPrunerStarted = false

    /**
     * Backing state for observeSyncProgress. Only syncAllBooks writes it, and a fresh instance
     * reports the SyncProgress defaults.
     */
    private val _syncProgress = MutableStateFlow(SyncProgress())

    // Starts the pruning of books whose local files are missing, once, after a delay.
    private fun maybeStartMissingBookPrunerLocked() {
        // The pruner starts fifteen seconds after the first read, five seconds after the cover
        // migration's own delay. Both run concurrently on the same scope.
        if (missingBookPrunerStarted) return
        missingBookPrunerStarted = true
        repositoryScope.launch {
            delay(15_000)
            pruneMissingLocalBooksFromDatabase()
        }
    }

    /**
     * Finds downloaded books whose absolute local path no longer exists and clears their
     * isDownloaded flag. Rows are never deleted. Any failure is logged, and the prune is not
     * retried.
     */
    private suspend fun pruneMissingLocalBooksFromDatabase() {
        withContext(Dispatchers.Default) {
            try {
                // Get all locally stored books from the database
                val localBooks = database.getLocalBooks()
                val pruned = pruneMissingBooks(localBooks)

                val localIds = localBooks.map { it.id }.toSet()
                val prunedIds = pruned.map { it.id }.toSet()
                // Missing books are those pruneMissingBooks dropped. Example: local ids {1, 2, 3}
                // with a pruned result of {1, 3} gives purgedIds {2}.
                val purgedIds = localIds - prunedIds

                if (purgedIds.isNotEmpty()) {
                    Napier.w(
                        "Background pruner found ${purgedIds.size} missing local books: $purgedIds",
                        tag = "BookRepository"
                    )

                    // Clear the downloaded flag for these books in the database
                    purgedIds.forEach { bookId ->
                        database.getBookById(bookId)?.let { book ->
                            if (book.isDownloaded) {
                                // The row is re-read by id rather than taken from the earlier
                                // snapshot, so fields changed since getLocalBooks are kept. A row
                                // that is already not downloaded is not rewritten.
                                database.upsert(book.copy(isDownloaded = false))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Napier.w("Background missing book pruning failed", e, tag = "BookRepository")
            }
        }
    }

    /**
     * Called at the start of each read method that returns book lists. The first call that wins
     * tryLock starts the export loop, the pruner and the cover migration. Every later call returns
     * at the latch check.
     */
    fun startWritersIfNeeded() {
        if (!writerStartLock.tryLock()) return
        try {
            startWritersIfNeededLocked()
        } finally {
            writerStartLock.unlock()
        }
    }

    /**
     * Must run while writerStartLock is held. The export loop has no initial delay, so its first
     * flush happens as soon as the job is scheduled, and later flushes follow every
     * EXPORT_INTERVAL_MS.
     */
    private fun startWritersIfNeededLocked() {
        if (writersStarted) return
        writersStarted = true
        repositoryScope.launch {
            while (true) {
                // runCatching keeps the loop alive when a pass throws. The failed entries stay
                // pending and are retried on the next pass.
                runCatching { flushExportPending(limit = 50) }
                    .onFailure { Napier.w("export writer failed", it, tag = "BookRepository") }
                delay(EXPORT_INTERVAL_MS)
            }
        }
        maybeStartMissingBookPrunerLocked()
        maybeStartCoverMigrationLocked()
    }

    /**
     * Walks downloaded books with a content path and applies at most one repair per book per run,
     * in priority order. The first repair moves a missing content folder to an author-prefixed
     * path. The second fixes a relative cover that is doubled or filename-only. The third finds
     * cover art for a book whose cover is blank or missing. Every branch continues to the next
     * book after acting, and the run stops once `limit` rows were successfully rewritten.
     */
    private suspend fun migrateMissingLocalCovers(limit: Int) {
        // A failing database read yields an empty list, so the run only logs "updated 0".
        val books = runCatching { database.getLocalBooks() }.getOrDefault(emptyList())
        val canValidate = runCatching { fileOperations.canValidatePaths() }.getOrDefault(false)
        var updated = 0

        for (book in books) {
            // Only successful upserts count toward the limit. Books skipped or whose write threw
            // do not use it up.
            if (updated >= limit) break
            if (!book.isDownloaded) continue

            val contentPath = book.contentPath
            if (contentPath.isNullOrBlank()) continue

            // If the content path doesn't exist, try author-prefixed variants of it.
            // The first variant that exists ends the search, whether or not saving it succeeds.
            if (canValidate) {
                // An exception while checking the original path counts as "exists". An error
                // therefore never triggers a path rewrite.
                val existsOriginal = runCatching { fileOperations.exists(contentPath) }.getOrDefault(true)
                if (!existsOriginal) {
                    val candidates = proposeAuthorPrefixedPaths(
                        contentPath = contentPath,
                        localCoverPath = book.localCoverPath,
                        author = book.author,
                        series = book.series
                    )
                    var repaired = false
                    // The search stops at the first candidate that exists, even if saving it
                    // throws. In that case `repaired` stays false, and the book falls through to
                    // the cover checks with its old content path.
                    for ((repairedContent, repairedCover) in candidates) {
                        // Here an exception counts as "does not exist", so an unreadable candidate
                        // is skipped.
                        val existsRepaired = runCatching { fileOperations.exists(repairedContent) }.getOrDefault(false)
                        if (existsRepaired) {
                            try {
                                // The cover is rebased with buildCoverPath onto the repaired
                                // folder, so the content path and cover move together.
                                val updatedBook = book.copy(contentPath = repairedContent, localCoverPath = repairedCover, lastUpdatedAt = PlatformTime.currentTimeMillis())
                                database.upsert(updatedBook)
                                updated++
                                repaired = true
                                Napier.i("Repaired contentPath for bookId=${book.id}: '$contentPath' -> '$repairedContent'", tag = "BookRepository")
                            } catch (t: Throwable) {
                                Napier.w("Failed repairing contentPath for bookId=${book.id} contentPath='$contentPath' -> '$repairedContent'", t, tag = "BookRepository")
                            }
                            break
                        }
                    }
                    if (repaired) {
                        // skip further handling for this book this run
                        continue
                    }
                }
            }

            // Repair relative cover paths that repeat the content path prefix
            // or hold only a filename.
            val existingCover = book.localCoverPath
            // Only relative cover paths reach the two fixes below. URIs, http(s) URLs and paths
            // starting with "/" go straight to the missing-cover check.
            if (!existingCover.isNullOrBlank() &&
                !existingCover.startsWith("content://") &&
                !existingCover.startsWith("file://") &&
                !existingCover.startsWith("http://") &&
                !existingCover.startsWith("https://") &&
                !existingCover.startsWith("/")
            ) {
                // Example of a doubled prefix: content "A/B" with cover "A/B/A/B/cover.jpg" is
                // rewritten to "A/B/cover.jpg". A cover of "A/B/cover.jpg" does not match and
                // moves on.
                val prefix = contentPath.trimEnd('/')
                val doublePrefix = "$prefix/$prefix/"
                if (existingCover.startsWith(doublePrefix)) {
                    val repaired = prefix + "/" + existingCover.removePrefix(doublePrefix)
                    try {
                        val updatedBook = book.copy(localCoverPath = repaired, lastUpdatedAt = PlatformTime.currentTimeMillis())
                        database.upsert(updatedBook)
                        updated++
                    } catch (t: Throwable) {
                        Napier.w(
                            "Failed repairing double-prefixed localCoverPath for bookId=${book.id} " +
                                "contentPath='$contentPath' cover='$existingCover'",
                            t,
                            tag = "BookRepository"
                        )
                    }
                    continue
                }

                // A cover holding only a filename is placed under the content folder. For example,
                // "cover.jpg" with content "A/B/" becomes "A/B/cover.jpg", because the trailing
                // slash was trimmed into `prefix`.
                if (!existingCover.contains('/')) {
                    // Filename-only -> normalize to a content-path-relative path.
                    val normalized = "$prefix/$existingCover"
                    if (normalized != existingCover) {
                        try {
                            val updatedBook = book.copy(localCoverPath = normalized, lastUpdatedAt = PlatformTime.currentTimeMillis())
                            database.upsert(updatedBook)
                            updated++
                        } catch (t: Throwable) {
                            Napier.w(
                                "Failed normalizing filename-only localCoverPath for bookId=${book.id} " +
                                    "contentPath='$contentPath' cover='$existingCover'",
                                t,
                                tag = "BookRepository"
                            )
                        }
                    }
                    continue
                }
            }

            // A cover is needed when the path is blank, or when validation is available and the
            // file is missing. An exception during the check counts as present. The non-null
            // assertion is reached only after the blank test returned false, so the path is
            // non-null there.
            val needsCover = book.localCoverPath.isNullOrBlank() ||
                (canValidate && !runCatching { fileOperations.exists(book.localCoverPath!!) }.getOrDefault(true))
            if (!needsCover) continue

            // Any failure from findCoverArt, and any blank result, leaves the book unchanged.
            val coverCandidate = runCatching { fileOperations.findCoverArt(contentPath) }.getOrNull()
            if (coverCandidate.isNullOrBlank()) continue

            // Keep relative cover paths content-path-relative.
            val normalizedCover = when {
                coverCandidate.startsWith("content://") -> coverCandidate
                coverCandidate.startsWith("file://") -> coverCandidate
                coverCandidate.startsWith("http://") -> coverCandidate
                coverCandidate.startsWith("https://") -> coverCandidate
                coverCandidate.startsWith("/") -> coverCandidate
                else -> {
                    val base = "${contentPath.trimEnd('/')}/"
                    if (coverCandidate.startsWith(base)) coverCandidate else base + coverCandidate.removePrefix("/")
                }
            }

            // When the found path equals the stored one, nothing is written, and the book does not
            // count toward the limit.
            if (normalizedCover != book.localCoverPath) {
                try {
                    val updatedBook = book.copy(localCoverPath = normalizedCover, lastUpdatedAt = PlatformTime.currentTimeMillis())
                    database.upsert(updatedBook)
                    updated++
                } catch (t: Throwable) {
                    Napier.w(
                        "Failed migrating local cover for bookId=${book.id} contentPath='$contentPath' cover='$coverCandidate'",
                        t,
                        tag = "BookRepository"
                    )
                }
            }
        }

        Napier.i("Cover migration updated $updated book(s)", tag = "BookRepository")
    }

    override fun observeSyncProgress(): Flow<SyncProgress> = _syncProgress.asStateFlow()

    /**
     * Besides starting the background jobs, this returns every database row, local and otherwise,
     * collapsed through dedupeForView. Any exception becomes a failed Result.
     */
    override suspend fun getAllBooks(): Result<List<Book>> = withContext(Dispatchers.Default) {
        try {
            startWritersIfNeeded()
            maybeStartCoverMigration()
            val allBooks = database.getAllBooks()
            val result = dedupeForView(allBooks)
            Result.success(result)
        } catch (e: Exception) {
            Napier.e("Failed to get all books", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    override fun observeFinishedBookKeys(): Flow<FinishedBookKeys> = database.observeFinishedBookKeys()

    /**
     * The jobs are started when the flow is requested, not when it is collected. Each emission is
     * deduplicated on Dispatchers.Default.
     */
    override fun observeBooks(): Flow<List<Book>> {
        startWritersIfNeeded()
        maybeStartCoverMigration()

        return database.observeBooks()
            .map { books ->
                dedupeForView(books)
            }
            .flowOn(Dispatchers.Default)
    }

    override fun observeLibraryBooks(
        filter: String,
        sort: String,
        sortDirection: String,
        searchQuery: String,
        limit: Int,
        offset: Int,
    ): Flow<LibraryPage> {
        startWritersIfNeeded()
        maybeStartCoverMigration()

        // hasMore uses the raw page size before deduplication, so collapsing does not hide a next
        // page. Example: limit 20, the database returns 20 rows, dedupe leaves 18, and hasMore is
        // still true. A page of 19 raw rows gives false.
        return database.observeLibraryBooks(filter, sort, sortDirection, searchQuery, limit, offset)
            .map { books ->
                val deduped = dedupeForView(books)
                // A full page means more rows may follow
                LibraryPage(books = deduped, hasMore = books.size >= limit)
            }
            .flowOn(Dispatchers.Default)
    }

    /**
     * When the stored path normalizes to a different value, the corrected row is saved and
     * returned immediately, with no existence check. Otherwise a missing file is only logged, and
     * the cached row is still returned.
     */
    override suspend fun getBook(bookId: Int): Result<Book?> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookById(bookId)
            val contentPath = book?.contentPath
            // An unknown id yields success(null). A row without a content path is returned
            // untouched.
            if (book == null || contentPath == null) return@withContext Result.success(book)

            val normalized = normalizeContentPath(contentPath)
            if (normalized != null && normalized != book.contentPath) {
                Napier.i(
                    "Self-healing book path in DB: ${book.contentPath} -> $normalized",
                    tag = "BookRepository"
                )
                val updatedBook = book.copy(contentPath = normalized)
                database.upsert(updatedBook)
                return@withContext Result.success(updatedBook)
            }

            // An exception during the check counts as missing, which only affects the warning.
            val exists = runCatching { fileOperations.exists(contentPath) }.getOrDefault(false)
            if (!exists) {
                // The record is kept and returned as cached even when its file can't be found
                Napier.w(
                    "Book $bookId has missing contentPath $contentPath; returning cached book without deleting",
                    tag = "BookRepository"
                )
            }

            Result.success(book)
        } catch (e: CancellationException) {
            // MUST rethrow — swallowing CancellationException breaks structured concurrency
            throw e
        } catch (e: Exception) {
            Napier.e("Failed to get book $bookId", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Looks up a single id in the catalog cache and returns null when it isn't cached.
     */
    override suspend fun getCachedCatalogBook(bookId: Int): Book? = withContext(Dispatchers.Default) {
        database.getCachedCatalogBooks(listOf(bookId)).firstOrNull()
    }

    override suspend fun cacheCatalogBook(book: Book): Unit = withContext(Dispatchers.Default) {
        database.cacheCatalogBook(book)
    }

    /**
     * Rows that are not downloaded are emitted as null. A book that the pruner or validateBooks
     * marked as not downloaded therefore looks absent to observers.
     */
    override fun observeBook(bookId: Int): Flow<Book?> = database.observeBook(bookId).map { book ->
        book?.takeIf { it.isDownloaded }
    }.flowOn(Dispatchers.Default)

    /**
     * Like getBook, but with no path normalization. A missing file is logged, and the row is still
     * returned.
     */
    override suspend fun getBookByPath(path: String): Result<Book?> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookByPath(path)
            // A missing file is only logged; the cached record is still returned
            if (book?.contentPath != null) {
                val exists = runCatching { fileOperations.exists(book.contentPath) }.getOrDefault(false)
                if (!exists) {
                    Napier.w("Book ${book.id} has missing contentPath ${book.contentPath}; returning cached book without deleting", tag = "BookRepository")
                }
            }
            Result.success(book)
        } catch (e: Exception) {
            Napier.e("Failed to get book by path $path", e, "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Local rows are deduplicated for display but not pruned. Missing-file handling is left to the
     * background pruner and validateBooks.
     */
    override suspend fun getLocalBooks(): Result<List<Book>> = withContext(Dispatchers.Default) {
        try {
            startWritersIfNeeded()
            maybeStartCoverMigration()

            val rawBooks = database.getLocalBooks()
            val fixedBooks = rawBooks

            val filteredBooks = dedupeForView(fixedBooks)
            Result.success(filteredBooks)

        } catch (e: Exception) {
            Napier.e("Failed to get downloaded books", e, "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Reads stats.json from every non-blank downloaded content path, one folder at a time. A read
     * or decode failure for one folder skips it silently, and a database failure yields an empty
     * list instead of throwing. Example: stats with startedAtEpochMs set but finishedAtEpochMs
     * null are dropped by the final filter.
     */
    override suspend fun getFinishedBookStats(): List<BookStats> {
        return withContext(Dispatchers.Default) {
            val paths = try {
                database.getDownloadedContentPaths().filter { it.isNotBlank() }
            } catch (e: Exception) {
                Napier.e("Failed to get finished book stats", e, "BookRepository")
                emptyList()
            }
            val out = mutableListOf<BookStats>()
            for (dir in paths) {
                val raw = runCatching { fileOperations.readStatsJson(dir) }.getOrNull()
                val stats = raw?.let { runCatching { StatsJsonSerializer.decodeStats(it) }.getOrNull() }
                if (stats != null) out += stats
            }
            // Only stats with both a start and a finish timestamp count as finished.
            out.filter { it.startedAtEpochMs != null && it.finishedAtEpochMs != null }
        }
    }

    override suspend fun searchBooks(query: String): Result<List<Book>> {
        return withContext(Dispatchers.Default) {
            try {
                val results = database.searchBooks(query)
                // Apply the shared view dedupe to the search results.
                Result.success(dedupeForView(results))
            } catch (e: Exception) {
                Napier.e("Failed to search books with query: $query", e, "BookRepository")
                Result.failure(e)
            }
        }
    }

    override suspend fun scanAndImportBook(
        bookId: Int,
        contentPath: String,
        serverBook: Book?,
    ): Result<Book> = withContext(Dispatchers.Default) {
        scanAndImportBookResult(bookId, contentPath, serverBook)
    }

    override suspend fun refreshMetadata(bookId: Int, contentPath: String): Result<Book> =
        withContext(Dispatchers.Default) {
            // Re-scan the extracted folder, seeded from the stored row.
            refreshMetadataResult(bookId, contentPath)
        }

    /**
     * With no remote repository this fails immediately and touches nothing local.
     */
    override suspend fun pullBookFromServer(bookId: Int): Result<Book> {
        return remoteRepository?.pullBookFromServer(bookId)
            ?: Result.failure(IllegalStateException("No remote repository available"))
    }

    /**
     * Local progress: the last-played time becomes now.
     */
    override suspend fun updateProgress(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean
    ): Result<Unit> = writeProgress(bookId, positionMs, currentChapterIndex, isFinished, playedAtMs = null)

    /**
     * Remote progress: the server's playedAtMs is stored unchanged, so a remote update doesn't
     * look like fresh local playback.
     */
    override suspend fun updateProgressFromRemote(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean,
        playedAtMs: Long
    ): Result<Unit> = writeProgress(bookId, positionMs, currentChapterIndex, isFinished, playedAtMs = playedAtMs)

    /**
     * Single progress-write routine shared by the local and the remote update paths.
     *
     * @param playedAtMs when null (local write), the current time is recorded as the
     *   last-played timestamp; when non-null (remote write) that instant is used as-is.
     */
    private suspend fun writeProgress(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean,
        playedAtMs: Long?
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // Get book to check duration for finish detection
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(
                    IllegalStateException("Book $bookId not found")
                )

            // A null value means a local write.
            val lastPlayedAtMs = playedAtMs ?: PlatformTime.currentTimeMillis()

            // Auto-mark as finished once the position reaches the end of the book
            val shouldMarkFinished = isFinished ||
                    (book.durationMs > 0 && positionMs >= book.durationMs)

            // Determine status based on progress and finish state
            val newStatus = when {
                // Example: positionMs 0 and not finished gives NotStarted. positionMs 5_000 gives
                // Reading. Any finish gives Finished, whatever the position.
                shouldMarkFinished -> BookStatus.Finished
                positionMs > 0 -> BookStatus.Reading
                else -> BookStatus.NotStarted
            }

            // Update all progress fields using the effective isFinished flag
            database.updateProgressFields(
                bookId = bookId,
                positionMs = positionMs,
                currentChapterIndex = currentChapterIndex,
                isFinished = shouldMarkFinished,
                status = newStatus.name,
                lastPlayedAt = lastPlayedAtMs
            )

            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update progress for book $bookId", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Read-modify-write of a book's stats.json, called only from exportBook. An exception from
     * reading or writing the file propagates to exportBook, which counts it as a failed stats
     * export. Only a decode failure falls back to the fresh defaults.
     */
    private suspend fun writeBookStats(
        contentPath: String,
        bookId: Int,
        durationMs: Long,
        positionMs: Long,
        isFinished: Boolean,
        finishedAtEpochMs: Long?,
        updatedAtEpochMs: Long,
    ) {
        // Read back the sidecar's existing stats so we can preserve
        // startedAtEpochMs (first-ever position save) and recognize a
        // not-finished→finished transition to bump completionCount. A
        // missing or malformed file simply falls through to the fresh
        // defaults below.
        val existingStats: BookStats? = fileOperations.readStatsJson(contentPath)?.let { json ->
            runCatching { StatsJsonSerializer.decodeStats(json) }.getOrNull()
        }
        // The first non-zero save fixes the start time. Example: with no existing file, positionMs
        // 5_000 and updatedAt T give startedAt T, while positionMs 0 gives null, so the next save
        // with progress sets it.
        val startedAtEpochMs = existingStats?.startedAtEpochMs
            ?: if (positionMs > 0) updatedAtEpochMs else null
        val wasFinished = existingStats?.isFinished ?: false
        val priorCompletionCount = existingStats?.completionCount ?: 0
        // The count rises only on a not-finished to finished transition. Example: existing
        // isFinished false with count 2, written finished, gives 3. Writing finished again keeps
        // 3, and writing unfinished also keeps the count.
        val completionCount = if (!wasFinished && isFinished) {
            priorCompletionCount + 1
        } else {
            priorCompletionCount
        }
        // A write that passes finishedAtEpochMs = null keeps a previously
        // stamped finish date instead of clearing it.
        val resolvedFinishedAtEpochMs = finishedAtEpochMs ?: existingStats?.finishedAtEpochMs
        val stats = BookStats(
            version = STATS_VERSION,
            bookId = bookId,
            startedAtEpochMs = startedAtEpochMs,
            lastProgressAtEpochMs = updatedAtEpochMs,
            finishedAtEpochMs = resolvedFinishedAtEpochMs,
            lastPositionMs = positionMs,
            durationMs = durationMs,
            isFinished = isFinished,
            completionCount = completionCount,
        )
        fileOperations.writeStatsJson(contentPath, StatsJsonSerializer.encodeStats(stats))
    }

    /**
     * Writes the bookmark into the book's metadata file first and then into the database. A
     * metadata failure returns before the database changes.
     */
    override suspend fun addBookmark(
        bookId: Int,
        positionMs: Long,
        title: String,
        note: String?,
        chapterIndex: Int?,
        chapterTitle: String?,
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(IllegalStateException("Book $bookId not found"))
            val now = PlatformTime.currentTimeMillis()
            // The id and createdAt come from the same timestamp.
            val bookmark = BookmarkInfo(
                id = BookmarkInfo.newId(now),
                positionMs = positionMs,
                title = title,
                note = note,
                createdAt = now,
                chapterIndex = chapterIndex,
                chapterTitle = chapterTitle,
            )
            // Books without a content path get the bookmark in the database only.
            book.contentPath?.let { contentPath ->
                metadataService.addBookmark(contentPath, bookmark)
                    .onFailure { return@withContext Result.failure(it) }
            }
            // The new bookmark is appended after the existing ones, and the book is then queued as
            // dirty for export.
            database.upsert(book.copy(bookmarks = book.bookmarks + bookmark, lastUpdatedAt = now))
            markMetadataDirty(bookId)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to add bookmark for book $bookId", e, "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Unlike add and update, a failure to remove the bookmark from the metadata file is only
     * logged, and the database row is still updated. A remote delete failure is also only logged.
     * An id that isn't in the list leaves the bookmarks unchanged, but the row is still rewritten
     * and marked dirty.
     */
    override suspend fun removeBookmark(bookId: Int, bookmarkId: String): Result<Unit> = withContext(Dispatchers.Default) {
        return@withContext try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(IllegalStateException("Book $bookId not found"))

            // Delete from remote server without waiting for it
            remoteRepository?.let { remote ->
                launch {
                    try {
                        remote.deleteBookmark(bookmarkId)
                    } catch (e: Exception) {
                        Napier.w("Failed to delete bookmark from remote server", e, tag = "BookRepository")
                    }
                }
            }

            // Remove from the book file's metadata; failures are only logged
            book.contentPath?.let { path ->
                val metadataResult = metadataService.removeBookmark(path, bookmarkId)
                metadataResult.exceptionOrNull()?.let { error ->
                    Napier.w("Failed to remove bookmark from metadata: ${error.message}", tag = "BookRepository")
                }
            }

            // Update local database
            val updatedBookmarks = book.bookmarks.filterNot { it.id == bookmarkId }
            val updatedBook = book.copy(bookmarks = updatedBookmarks, lastUpdatedAt = PlatformTime.currentTimeMillis())
            database.upsert(updatedBook)
            markMetadataDirty(updatedBook.id)
            Result.success(Unit)
        } catch (exception: Exception) {
            Napier.e("Failed to remove bookmark $bookmarkId from book $bookId", exception, tag = "BookRepository")
            Result.failure(exception)
        }
    }

    /**
     * The metadata file is updated first, and its failure is returned before the database changes.
     * Only the matching bookmark gets the new title and note; others are copied unchanged.
     */
    override suspend fun updateBookmark(
        bookId: Int,
        bookmarkId: String,
        title: String,
        note: String?,
    ): Result<Unit> = withContext(Dispatchers.Default) {
        return@withContext try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(IllegalStateException("Book $bookId not found"))
            book.contentPath?.let { path ->
                val metadataResult = metadataService.updateBookmark(path, bookmarkId, title, note)
                metadataResult.exceptionOrNull()?.let {
                    return@withContext Result.failure(it)
                }
            }
            val updatedBookmarks = book.bookmarks.map { info ->
                if (info.id == bookmarkId) {
                    info.copy(title = title, note = note)
                } else {
                    info
                }
            }
            val updatedBook = book.copy(bookmarks = updatedBookmarks, lastUpdatedAt = PlatformTime.currentTimeMillis())
            database.upsert(updatedBook)
            markMetadataDirty(bookId)
            Result.success(Unit)
        } catch (exception: Exception) {
            Napier.e("Failed to update bookmark $bookmarkId for book $bookId", exception, tag = "BookRepository")
            Result.failure(exception)
        }
    }

    /**
     * Stores serverBook exactly as given. No merge with the existing row happens here, so
     * local-only fields are taken from serverBook as well.
     */
    override suspend fun updateFromServer(serverBook: Book): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            database.upsert(serverBook)
            Napier.i("Updated book ${serverBook.id} from server", tag = "BookRepository")
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update book ${serverBook.id} from server", e, "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Before the edited book is stored, preserveDownloadedStorageLocation keeps an existing
     * download's folder, cover and audio files, and then the stored dates win. Example: a stored
     * dateAdded of "" falls back to the edited value, while a stored createdAt of T keeps T.
     */
    override suspend fun updateBookLocally(updatedBook: Book): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            val existingBook = database.getBookById(updatedBook.id)
            // Keep the stored row's download time, creation time and non-empty date added;
            // fall back to the edited book's values when there is no stored row.
            val reconciledBook = preserveDownloadedStorageLocation(existingBook, updatedBook).copy(
                dateAdded = existingBook?.dateAdded?.takeIf { it.isNotEmpty() } ?: updatedBook.dateAdded,
                createdAt = existingBook?.createdAt ?: updatedBook.createdAt,
                downloadedAt = existingBook?.downloadedAt ?: updatedBook.downloadedAt
            )
            database.upsert(reconciledBook)

            // Sync user-edit fields to the downloaded audio file's embedded tags.
            try {
                // A blank content path means there are no local files to tag. A null series is
                // sent as "".
                if (!reconciledBook.contentPath.isNullOrBlank()) {
                    val series = reconciledBook.series ?: ""
                    metadataService.updateBookUserFields(
                        contentPath = reconciledBook.contentPath,
                        title = reconciledBook.title,
                        author = reconciledBook.author,
                        narrator = reconciledBook.narrator,
                        series = series,
                        seriesNumber = reconciledBook.seriesNumber,
                        description = reconciledBook.description,
                        localCoverPath = reconciledBook.localCoverPath
                    )
                }
            } catch (e: Exception) {
                // The database row is already updated when this fails, so the edit persists in the
                // database while the result reports failure.
                Napier.e("Failed to update book ${updatedBook.id} locally", e, "BookRepository")
                return@withContext Result.failure(e)
            }

            Napier.i("Updated book ${updatedBook.id} locally", tag = "BookRepository")
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update book ${updatedBook.id} locally", e, "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * An unknown id counts as success. File deletion failures are only logged, and the rows are
     * deleted anyway.
     */
    override suspend fun deleteBook(bookId: Int, deleteFiles: Boolean): Result<Unit> =
        withContext(Dispatchers.Default) {
            try {
                val book = database.getBookById(bookId) ?: return@withContext Result.success(Unit)

                val primaryPath = book.contentPath
                // The snapshot is taken before any delete, so deleteBookFiles can still see the
                // other books that share or nest under this folder.
                val allBooks = database.getAllBooks()

                if (deleteFiles && primaryPath != null) {
                    deleteBookFiles(book, primaryPath, allBooks).exceptionOrNull()?.let { error ->
                        Napier.w("Failed to delete files for book $bookId at $primaryPath: ${error.message}", tag = TAG)
                    }
                }
                
                database.delete(bookId)
                
                // Also delete the other books stored under the same content path
                if (primaryPath != null) {
                    // Only rows with exactly the same content path are removed. A book at
                    // "A/B/part2" stays when "A/B" is deleted, although its folder may have gone
                    // with the whole-folder delete.
                    val siblings = allBooks.filter { 
                        it.id != bookId && it.contentPath == primaryPath 
                    }
                    siblings.forEach { sameDirectory -> database.delete(sameDirectory.id) }
                }
                
                Result.success(Unit)
            } catch (e: Exception) {
                Napier.e("Failed to delete book $bookId", e, tag = TAG)
                Result.failure(e)
            }
        }

    /**
     * Delete a book's files. The whole folder at [path] is removed when no book in [allBooks] has a
     * content path nested with it and the folder isn't the library root. Otherwise only the book's
     * own audio files (those without a separate source directory) are deleted from the folder,
     * leaving every other file in place.
     * Returns Result.failure on the first filesystem error.
     */
    private suspend fun deleteBookFiles(book: Book, path: String, allBooks: List<Book>): Result<Unit> {
        // The root is compared with trailing slashes trimmed, so "Lib/" and "Lib" match.
        val libraryRoot = fileOperations.getLibraryRoot()?.trimEnd('/')
        // The book itself never counts, because a path is not nested in itself. Example: deleting
        // "A" while another book lives at "A/B" makes the folder shared.
        val sharedWithOthers = allBooks.any { other ->
            other.contentPath?.let { isNestedPath(it, path) } ?: false
        }
        // The whole folder is deleted only when nothing nests inside it and it is not the library
        // root.
        if (!sharedWithOthers && path.trimEnd('/') != libraryRoot) {
            return fileOperations.deletePath(path)
        }

        // Only audio files without a separate source directory are matched, by bare name, against
        // the direct listing of the folder. Other files, such as covers and sidecars, are left in
        // place.
        val ownFileNames = book.audioFiles
            .filter { it.sourceDir == null }
            .map { it.name }
            .toSet()
        Napier.i(
            "Book ${book.id} folder holds other books; deleting only its ${ownFileNames.size} audio files",
            tag = TAG,
        )
        // The first failed delete stops the loop, and files already removed stay removed.
        return runCatching {
            fileOperations.listFiles(path)
                .filter { it.name in ownFileNames }
                .forEach { file -> fileOperations.deletePath(file.path).getOrThrow() }
        }
    }

    /**
     * Refresh metadata for ALL downloaded books.
     */
    override suspend fun syncAllBooks(): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            Napier.i("Syncing all books", tag = TAG)

            // Books are refreshed one at a time, in database order, and _syncProgress is updated
            // after each one. Example: with 4 books, progress reads current 3 of 4 after the third
            // book, and then 4 of 4 with isComplete true.
            val books = database.getLocalBooks()
            val total = books.size
            var successCount = 0
            var failureCount = 0
            var skippedCount = 0
            var removedCount = 0
            val startTime = PlatformTime.currentTimeMillis()

            Napier.i("Found $total downloaded books to sync", tag = TAG)

            // Initialize progress
            _syncProgress.value = SyncProgress(
                current = 0,
                total = total,
                isComplete = false,
                startTimeMs = startTime
            )

            books.forEachIndexed { index, book ->
                // If the recorded download file is missing, keep the book entry
                // and just record it as missing. Do not clear/delete or rescan.
                val contentPath = book.contentPath
                // A missing folder increments removedCount, but the row is left untouched and not
                // refreshed. Progress still advances for it.
                if (contentPath != null) {
                    val stillExists = runCatching { fileOperations.exists(contentPath) }.getOrDefault(false)
                    if (!stillExists) {
                        Napier.w("Detected missing contentPath for book ${book.id} (${book.title}): $contentPath; keeping entry and skipping rescan", tag = TAG)
                        removedCount++
                        _syncProgress.value = SyncProgress(
                            current = index + 1,
                            total = total,
                            isComplete = false,
                            startTimeMs = startTime
                        )
                        return@forEachIndexed
                    }
                }

                if (contentPath == null) {
                    Napier.w("Skipping book ${book.id} (${book.title}) - no contentPath", tag = TAG)
                    skippedCount++
                } else {
                    Napier.d("Syncing book ${index + 1}/$total: id=${book.id}, title=${book.title}, contentPath=$contentPath", tag = TAG)
                    try {
                        // A failed Result and a thrown exception both count as one failure, and
                        // the loop continues with the next book.
                        val result = refreshMetadata(book.id, contentPath)
                        if (result.isSuccess) {
                            successCount++
                        } else {
                            failureCount++
                        }
                    } catch (e: Exception) {
                        Napier.w("Failed to sync book ${book.id}", e, tag = TAG)
                        failureCount++
                    }
                }

                // Update progress
                _syncProgress.value = SyncProgress(
                    current = index + 1,
                    total = total,
                    isComplete = false,
                    startTimeMs = startTime
                )
            }

            // Mark as complete
            _syncProgress.value = SyncProgress(
                current = total,
                total = total,
                isComplete = true,
                startTimeMs = startTime
            )

            Napier.i(
                "Sync complete: $successCount succeeded, $failureCount failed, $skippedCount skipped (no contentPath), $removedCount removed (missing files)",
                tag = TAG
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to sync all books", e, tag = TAG)
            // Observers still see isComplete, but with total 0 and startTimeMs 0, so this
            // differs from a normal finish.
            _syncProgress.value = SyncProgress(
                current = 0,
                total = 0,
                isComplete = true,
                startTimeMs = 0L
            )
            Result.failure(e)
        }
    }

    /**
     * Runs four steps in order: merge duplicates, normalize the stored paths of each local book,
     * check whether each folder still exists and has changed, and finally scan the library for new
     * folders through syncLibrary.
     */
    override suspend fun validateBooks(): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            Napier.d("Validating all books (incremental: detect new, deleted, and changed)", tag = TAG)
            val localBooks = database.getLocalBooks()
            Napier.d("Found ${localBooks.size} local books to validate", tag = TAG)

            var repaired = 0
            var rescanned = 0
            var markedMissing = 0
            var newBooksAdded = 0
            val now = PlatformTime.currentTimeMillis()

            // These are not wrapped, so a failure here fails the whole validation before anything
            // is changed.
            val canValidate = fileOperations.canValidatePaths()
            val libraryRoot = fileOperations.getLibraryRoot()

            // First pass: merge duplicates
            duplicateMerger.merge(libraryRoot)

            // Re-fetch the books after merging to ensure we have an up-to-date list
            val booksToValidate = database.getLocalBooks()

            // Validate and repair existing books
            for (book in booksToValidate) {
                // A null content path becomes "", which normalizes to null.
                val originalContentPath = book.contentPath.orEmpty()

                val resolvedContentPath = normalizeContentPath(originalContentPath)
                // Surrounding whitespace is trimmed, and a blank cover becomes null.
                val cleanedCoverPath = normalizeLocalCoverPath(book.localCoverPath)
                val pathsChanged =
                    resolvedContentPath != book.contentPath || cleanedCoverPath != book.localCoverPath

                // A repaired row gets lastScannedAt set to now. That also raises the rescan
                // threshold below: with now T, the folder is refreshed in this pass only if its
                // modification time is after T.
                val workingBook = if (pathsChanged) {
                    val updated = book.copy(
                        contentPath = resolvedContentPath,
                        localCoverPath = cleanedCoverPath,
                        lastScannedAt = now
                    )
                    database.upsert(updated)
                    markMetadataDirty(updated.id)
                    repaired++
                    updated
                } else {
                    book
                }

                val contentPath = workingBook.contentPath
                if (contentPath.isNullOrBlank()) {
                    continue
                }

                // Filesystem checks are skipped on platforms where paths can't be validated.
                if (!canValidate) {
                    continue
                }

                // Here an exception counts as missing, so a downloaded book whose check throws is
                // marked as not downloaded.
                val targetExists = runCatching {
                    fileOperations.exists(contentPath)
                }.getOrDefault(false)

                if (!targetExists) {
                    // A book already marked as not downloaded is skipped without a write.
                    if (workingBook.isDownloaded) {
                        Napier.i(
                            "Book ${workingBook.id} (${workingBook.title}) directory no longer exists at '$contentPath'; marking as not downloaded",
                            tag = TAG
                        )
                        val updated = workingBook.copy(
                            isDownloaded = false,
                            lastScannedAt = now
                        )
                        database.upsert(updated)
                        markedMissing++
                    }
                    continue
                }

                // Refresh metadata if the directory changed since the last scan,
                // or if the book was never scanned and has no cover yet.
                val lastScanned = workingBook.lastScannedAt ?: 0L
                // An unreadable modification time becomes 0, which never exceeds lastScanned.
                val dirMtime = runCatching {
                    fileOperations.getLastModified(contentPath)
                }.getOrNull() ?: 0L

                // Example: never scanned (0) with a folder mtime of 1_000 triggers a rescan.
                // Scanned at 5_000 with mtime 4_000 skips it, unless the cover is blank and the
                // book was never scanned.
                val needsRescan =
                    (dirMtime > lastScanned) ||
                            (workingBook.localCoverPath.isNullOrBlank() && lastScanned == 0L)

                if (needsRescan) {
                    Napier.i(
                        "Detected filesystem changes for book ${workingBook.id} (${workingBook.title}); lastScannedAt=$lastScanned, dirLastModified=$dirMtime. Refreshing metadata.",
                        tag = TAG
                    )

                    // Only successful refreshes count. A failure is logged, and the loop goes on.
                    runCatching {
                        refreshMetadata(workingBook.id, contentPath).getOrThrow()
                    }.onSuccess {
                        rescanned++
                    }.onFailure { failure ->
                        Napier.w(
                            "Failed to refresh metadata for changed book ${workingBook.id}",
                            failure,
                            tag = TAG
                        )
                    }
                }
            }

            // syncLibrary merges duplicates again and imports new folders. Its failure counts as
            // zero new books instead of failing validation.
            val scanSucceeded = if (canValidate) {
                syncLibrary().fold(
                    onSuccess = { ids ->
                        ids.size
                    },
                    onFailure = {
                        0
                    }
                )
            } else {
                0
            }
            newBooksAdded += scanSucceeded

            Napier.i(
                "Validation complete. Repaired $repaired, rescanned $rescanned, marked missing $markedMissing, added $newBooksAdded new books",
                tag = TAG
            )
            Result.success(Unit)

        } catch (e: Exception) {
            Napier.e("Failed to validate books", e, tag = TAG)
            Result.failure(e)
        }
    }

    /**
     * A missing root or unavailable path validation returns success with an empty list rather than
     * a failure. Otherwise the result is the ids that importNewFolders added, or the merge or
     * import error.
     */
    override suspend fun syncLibrary(): Result<List<Int>> =
        withContext(Dispatchers.Default) {
            val libraryRoot = fileOperations.getLibraryRoot()
            if (libraryRoot.isNullOrBlank() || !fileOperations.canValidatePaths()) {
                // No library selected yet, or directory access is unavailable.
                return@withContext Result.success(emptyList())
            }
            // The lock is held across both steps, so a merge and the import that relies on its
            // result are never interleaved with another scan.
            syncLibraryMutex.withLock {
                runCatching {
                    duplicateMerger.merge(libraryRoot)
                    importNewFolders(libraryRoot)
                }.onFailure { error ->
                    Napier.e("Error scanning for new books", error, tag = "BookRepository")
                }
            }
        }

    /**
     * Scan the library folder for new book directories that aren't already in
     * the database. Creates stub [Book] records so they appear in the library,
     * then tries to refresh their metadata.
     *
     * @return the ids of the imported books.
     */
    private suspend fun importNewFolders(libraryRoot: String): List<Int> {
        // Fetch all known content paths once and use a Set for lookups.
        val knownPaths = database.getLocalBooks()
            .mapNotNull { it.contentPath?.trim() }
            .toSet()

        // Read once so every book imported in this scan shares the same dateAdded and
        // lastUpdatedAt.
        val now = PlatformTime.currentTimeMillis()
        // Folders are handled in scanner order. A blank relative path, or one equal to a known
        // trimmed path, is skipped. For example, a known "A/B" makes folder "A/B" skip.
        val importedIds = mutableListOf<Int>()

        for (folder: ScannedBookFolder in LibraryScanner(fileOperations).scan(libraryRoot)) {
            val relativePath = folder.relativePath
            if (relativePath.isBlank()) continue
            if (relativePath in knownPaths) continue

            val bookId = LibraryPaths.bookId(relativePath)
            Napier.i("Found new book directory: '$relativePath'", tag = "BookRepository")

            // A stub built from folder-derived fields only, marked as downloaded. dateAdded is the
            // epoch-millisecond number as a string.
            val book = Book(
                id = bookId,
                title = folder.title,
                author = folder.author,
                series = folder.series,
                seriesNumber = folder.seriesNumber?.toString(),
                contentPath = relativePath,
                isDownloaded = true,
                dateAdded = now.toString(),
                lastUpdatedAt = now,
            )
            // The stub is stored and its id recorded before metadata extraction. The book is
            // listed and returned as imported even when the refresh below fails.
            database.upsert(book)
            importedIds.add(bookId)

            // Try to extract full metadata for the new book.
            runCatching { refreshMetadata(bookId, relativePath).getOrThrow() }.onFailure { e ->
                Napier.w("Failed to extract metadata for new book $bookId", e, tag = "BookRepository")
            }
        }

        return importedIds
    }

    /**
     * Mark a book's local metadata as changed but not yet exported.
     */
    internal fun markMetadataDirty(id: Int) {
        // Launched without waiting, so the caller returns before the mark is stored. After
        // cleanup, the launch no longer runs and the mark is lost.
        repositoryScope.launch {
            database.markExportDirty(id)
        }
    }

    /**
     * Blank values and http(s) URLs yield null. Everything else is made relative to the current
     * library root by LibraryPaths.relativePath.
     */
    private suspend fun normalizeContentPath(rawIn: String): String? {
        if (rawIn.isBlank() || rawIn.startsWith("http://") || rawIn.startsWith("https://")) return null
        val libraryRoot = fileOperations.getLibraryRoot()
        return LibraryPaths.relativePath(libraryRoot, rawIn)
    }

    /**
     * Drains a bounded batch of pending exports.
     * Runs on [Dispatchers.Default] so the file I/O stays off the caller's thread.
     * Entries are marked exported only when both stats.json and librarian.json persisted.
     */
    internal suspend fun flushExportPending(limit: Int) = withContext(Dispatchers.Default) {
        try {
            val pending = database.getExportPendingBooks(limit)
            for (entry in pending) {
                val book = database.getBookById(entry.bookId) ?: continue
                val ok = exportBook(book)
                if (ok) database.markExported(entry.bookId, entry.seq)
            }
        } catch (e: Exception) {
            Napier.w("flushExportPending failed", e, "BookRepository")
        }
    }

    /** Exports one book: its progress to stats.json and its metadata, merged into the existing
     * file, to librarian.json. Returns true when BOTH files persisted, so the pending entry is
     * marked exported only then. */
    private suspend fun exportBook(book: Book): Boolean {
        // A book without a content path has nothing to write and counts as exported, so its
        // pending entry is cleared.
        val contentPath = book.contentPath ?: return true // nowhere to export
        val now = PlatformTime.currentTimeMillis()
        // Both files are attempted independently, so a failed stats write does not skip
        // librarian.json. Example: a finished book with lastPlayedAt L is written with finishedAt
        // L and updatedAt L. An unfinished one passes finishedAt null, which keeps any finish date
        // already in the file.
        val statsOk = runCatching {
            writeBookStats(
                contentPath = contentPath,
                bookId = book.id,
                durationMs = book.durationMs,
                positionMs = book.positionMs,
                isFinished = book.isFinished,
                finishedAtEpochMs = if (book.isFinished) (book.lastPlayedAt ?: now) else null,
                updatedAtEpochMs = book.lastPlayedAt ?: now
            )
        }.onFailure {
            Napier.w("Failed to persist progress to stats.json for ${book.id}", it, "BookRepository")
        }.isSuccess
        val sidecarOk = runCatching {
            // The existing file text, possibly null, is passed to the merge together with the
            // book's converted metadata.
            val existing = fileOperations.readLibrarianJson(contentPath)
            fileOperations.writeLibrarianJson(
                contentPath,
                LibrarianJsonMerge.merge(existing, BookConverters.toLibrarianMetadata(book))
            )
        }.onFailure {
            Napier.w("Failed to persist metadata to librarian.json for ${book.id}", it, "BookRepository")
        }.isSuccess
        return statsOk && sidecarOk
    }

    /** Decodes each %XX sequence to the character with that code. Text without % is
     * returned unchanged. */
    private fun decodePercentEncoding(value: String): String {
        if ('%' !in value) return value
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '%' && i + 2 < value.length) {
                val hex = value.substring(i + 1, i + 3)
                val byte = hex.toIntOrNull(16)
                if (byte != null) {
                    out.append(byte.toChar())
                    i += 3
                    continue
                }
            }
            out.append(c)
            i++
        }
        return out.toString()
    }

    /**
     * Example: " cover.jpg " becomes "cover.jpg", while "" or "  " becomes null.
     */
    private fun normalizeLocalCoverPath(path: String?): String? {
        val trimmed = path?.trim()
        if (trimmed.isNullOrEmpty()) return null
        return trimmed
    }

    // ========== Listening Time Statistics ==========

    override suspend fun getTodayListeningTime(): Result<Long> = withContext(Dispatchers.Default) {
        try {
            Result.success(database.getTodayListeningTime())
        } catch (e: Exception) {
            Napier.e("Failed to get today listening time", e, "BookRepository")
            Result.failure(e)
        }
    }

    override suspend fun getRecentListeningSessions(limit: Int): Result<List<ListeningSession>> = withContext(Dispatchers.Default) {
        try {
            Result.success(database.getRecentListeningSessions(limit))
        } catch (e: Exception) {
            Napier.e("Failed to get recent listening sessions", e, "BookRepository")
            Result.failure(e)
        }
    }

    // Picks the candidate with the highest canonical-selection score; null when both are missing.
    internal fun selectCanonicalBook(existingById: Book?, existingByPath: Book?): Book? {
        // When both candidates score equally, existingById wins, because maxBy returns the first
        // maximum element. When both are null, the result is null.
        val candidates = listOfNotNull(existingById, existingByPath)
        if (candidates.isEmpty()) return null

        return candidates.maxBy { BookIdentityRules.scoreForCanonicalSelection(it) }
    }

    // Prefers values from the incoming record, falling back to the base record when they are null or empty.
    internal fun mergeBooks(base: Book, incoming: Book): Book {
        // A zero incoming position never clears progress. Example: incoming 0 with base 90_000
        // keeps 90_000, while incoming 30_000 replaces it.
        val mergedPosition = when {
            incoming.positionMs > 0L -> incoming.positionMs
            else -> base.positionMs
        }
        val mergedDuration = if (incoming.durationMs > 0L) incoming.durationMs else base.durationMs
        // isFinished follows incoming only, so an incoming unfinished record clears a finished
        // base.
        val mergedFinished = incoming.isFinished
        // A differing incoming status wins outright. When the statuses are equal, the status is
        // derived again from the merged values. Example: both NotStarted, not finished, with a
        // merged position of 90_000 gives Reading.
        val mergedStatus = when {
            incoming.status != base.status -> incoming.status
            mergedFinished -> BookStatus.Finished
            mergedPosition > 0L -> BookStatus.Reading
            else -> BookStatus.NotStarted
        }

        // The id always comes from incoming. Other fields fall back to base only when the incoming
        // value is null or empty. isDownloaded is ORed, so a download flag is never lost. isRead
        // follows incoming only. lastUpdatedAt is stamped with the merge time.
        return base.copy(
            id = incoming.id,
            title = incoming.title.takeIf { it.isNotEmpty() } ?: base.title,
            author = incoming.author ?: base.author,
            authorId = incoming.authorId ?: base.authorId,
            narrator = incoming.narrator ?: base.narrator,
            series = incoming.series ?: base.series,
            seriesId = incoming.seriesId ?: base.seriesId,
            seriesNumber = incoming.seriesNumber ?: base.seriesNumber,
            genres = incoming.genres.takeIf { it.isNotEmpty() } ?: base.genres,
            description = incoming.description ?: base.description,
            duration = incoming.duration ?: base.duration,
            rating = incoming.rating ?: base.rating,
            publishedYear = incoming.publishedYear ?: base.publishedYear,
            coverUrl = incoming.coverUrl.takeIf { it.isNotEmpty() } ?: base.coverUrl,
            downloadUrl = incoming.downloadUrl.takeIf { it.isNotEmpty() } ?: base.downloadUrl,
            fileSize = incoming.fileSize ?: base.fileSize,
            dateAdded = incoming.dateAdded.takeIf { it.isNotEmpty() } ?: base.dateAdded,
            isDownloaded = incoming.isDownloaded || base.isDownloaded,
            contentPath = incoming.contentPath ?: base.contentPath,
            localCoverPath = incoming.localCoverPath ?: base.localCoverPath,
            positionMs = mergedPosition,
            durationMs = mergedDuration,
            isFinished = mergedFinished,
            currentChapterIndex = incoming.currentChapterIndex ?: base.currentChapterIndex,
            chapters = incoming.chapters.takeIf { it.isNotEmpty() } ?: base.chapters,
            chaptersExtractedAt = incoming.chaptersExtractedAt ?: base.chaptersExtractedAt,
            bookmarks = incoming.bookmarks.takeIf { it.isNotEmpty() } ?: base.bookmarks,
            listeningHistory = incoming.listeningHistory.takeIf { it.isNotEmpty() } ?: base.listeningHistory,
            lastPlayedAt = incoming.lastPlayedAt ?: base.lastPlayedAt,
            audioFiles = incoming.audioFiles.takeIf { it.isNotEmpty() } ?: base.audioFiles,
            status = mergedStatus,
            lastUpdatedAt = PlatformTime.currentTimeMillis(),
            lastScannedAt = incoming.lastScannedAt ?: base.lastScannedAt,
            downloadedAt = incoming.downloadedAt ?: base.downloadedAt,
            isRead = incoming.isRead,
            apiId = incoming.apiId ?: base.apiId,
            backendId = incoming.backendId ?: base.backendId,
            sourceRemoteId = incoming.sourceRemoteId ?: base.sourceRemoteId
        )
    }

    /**
     * Returns the list without the books whose absolute local path is gone. The same list instance
     * is returned for empty input or when validation is unavailable. Books with a blank or
     * relative path are always kept, and order is preserved.
     */
    suspend fun pruneMissingBooks(candidates: List<Book>): List<Book> {
        if (candidates.isEmpty()) {
            return candidates
        }

        // A failing capability check counts as "cannot validate" and keeps every entry.
        val canValidatePaths = try {
            fileOperations.canValidatePaths()
        } catch (e: Exception) {
            Napier.w("pruneMissingBooks: canValidatePaths() failed; keeping all entries", e, COMPONENT)
            false
        }
        if (!canValidatePaths) {
            return candidates
        }

        val result = ArrayList<Book>(candidates.size)
        for (book in candidates) {
            val path = book.contentPath
            if (path.isNullOrBlank()) {
                result.add(book)
                continue
            }

            // Relative paths, such as "A/B", are not checked here and stay in the result.
            val isAbsoluteLocalPath = path.startsWith("content://") ||
                    path.startsWith("file://") ||
                    path.startsWith("/")
            if (!isAbsoluteLocalPath) {
                result.add(book)
                continue
            }

            // Any throwable from the check counts as missing, so the book is dropped.
            val exists = try {
                fileOperations.exists(path)
            } catch (t: Throwable) {
                false
            }
            if (!exists) {
                Napier.i(
                    "pruneMissingBooks: Filtering out book ${book.id} (${book.title}) because path '$path' does not exist",
                    null,
                    COMPONENT,
                )
                continue
            }
            result.add(book)
        }
        return result
    }

    /**
     * Deduplicate books for presentation.
     *
     * Keeps one canonical entry per logical book (based on [BookIdentityRules.metaKey]).
     */
    fun dedupeForView(candidates: List<Book>): List<Book> {
        if (candidates.isEmpty()) {
            return candidates
        }

        // groupBy keeps the first-appearance order of keys. Each group's survivor therefore
        // appears at the position of that key's first row.
        val grouped = candidates.groupBy { BookIdentityRules.metaKey(it) }
        val result = ArrayList<Book>(candidates.size)

        for ((key, group) in grouped) {
            if (group.size == 1) {
                result.addAll(group)
                continue
            }

            Napier.i(
                "dedupeForView: key='$key' has ${group.size} candidates: ${group.joinToString { b -> "${b.title}|${b.id}|path=${b.contentPath}" }}",
                null,
                COMPONENT,
            )

            // If entries have audio files, ONLY collapse when they share the same backing file identity.
            // Otherwise, keep them all.
            val identities = group.mapNotNull { BookIdentityRules.audioFileIdentity(it) }.distinct()
            // Rows without an audio identity are ignored by mapNotNull. Example: one row with
            // identity X and one with none collapse to one. Identities X and Y keep both rows.
            if (identities.size > 1) {
                Napier.i(
                    "dedupeForView: key='$key' candidates have differing audio files; showing all instead of collapsing",
                    null,
                    COMPONENT,
                )
                result.addAll(group)
                continue
            }

            // Safe to pick a single canonical representative for the same file identity.
            val canonical = group.maxBy { BookIdentityRules.scoreForCanonicalSelection(it) }
            result.add(canonical)
        }

        return result
    }
    
    /**
     * Cleans up resources used by this repository.
     * Should be called when the repository is no longer needed.
     */
    fun cleanup() {
        // Stops the export loop, the pruner, the migration and any pending dirty marks. The
        // latches stay set, so later reads don't relaunch jobs, and the cancelled scope cannot be
        // reused.
        repositoryScope.cancel()
    }
    
    /**
     * The remote check comes first, so no work is attempted without a remote. Exceptions from the
     * fetch become a failed Result.
     */
    override suspend fun batchFetchMetadata(books: List<Book>): Result<List<Book>> = withContext(kotlinx.coroutines.Dispatchers.Default) {
        val remote = remoteRepository
        if (remote == null) {
            return@withContext Result.failure(IllegalStateException("Remote repository not available"))
        }
        
        try {
            Result.success(batchFetchUpdatedBooks(books, remote))
        } catch (e: Exception) {
            Napier.e("Failed to batch fetch metadata", e, COMPONENT)
            Result.failure(e)
        }
    }

    /**
     * apiId may be null to clear a match. The database row is saved first. persistMatchToJson
     * never throws, so a failed file write still reports success.
     */
    override suspend fun updateMatch(
        bookId: Int,
        apiId: Int?,
        isDismissed: Boolean
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(
                    IllegalStateException("Book $bookId not found")
                )

            val updatedBook = book.copy(
                apiId = apiId,
                isMatchDismissed = isDismissed,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )

            database.upsert(updatedBook)
            persistMatchToJson(updatedBook)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update match for book $bookId", e, "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Merges the API record into the stored row. Empty strings and lists and null values keep the
     * local value, and a new match always clears isMatchDismissed. Paths, progress and bookmarks
     * are not touched. The database is written first, and the file write's failure is only logged.
     */
    override suspend fun applyMatchWithMetadata(
        bookId: Int,
        apiId: Int,
        resolvedBook: Book
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(
                    IllegalStateException("Book $bookId not found")
                )

            // Merge API metadata into local book, keeping local values where the API has none
            val updatedBook = book.copy(
                title = resolvedBook.title.ifEmpty { book.title },
                author = resolvedBook.author ?: book.author,
                narrator = resolvedBook.narrator ?: book.narrator,
                series = resolvedBook.series ?: book.series,
                seriesId = resolvedBook.seriesId ?: book.seriesId,
                seriesNumber = resolvedBook.seriesNumber ?: book.seriesNumber,
                genres = resolvedBook.genres.ifEmpty { book.genres },
                description = resolvedBook.description ?: book.description,
                publishedYear = resolvedBook.publishedYear ?: book.publishedYear,
                coverUrl = resolvedBook.coverUrl.ifEmpty { book.coverUrl },
                rating = resolvedBook.rating ?: book.rating,
                apiId = apiId,
                isMatchDismissed = false,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )

            database.upsert(updatedBook)
            persistMatchToJson(updatedBook, resolvedBook)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to apply match with metadata for book $bookId", e, "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Save selected match to librarian.json.
     * Preserves existing unknown fields via LibrarianJsonMerge.
     *
     * @param book The local book with updated fields
     * @param resolvedBook The API-resolved data (if available) - used for title, author, series, cover and genres
     */
    private suspend fun persistMatchToJson(book: Book, resolvedBook: Book? = null) {
        // A book without a content path has no folder to write to, so nothing happens.
        val contentPath = book.contentPath
        if (contentPath == null) {
            return
        }

        try {
            val existingJsonString = fileOperations.readLibrarianJson(contentPath)

            // Start with existing metadata or convert current book
            val baseMetadata = existingJsonString?.let {
                // An undecodable file falls back to the book's own converted metadata. The
                // original text is still passed to the merge below.
                runCatching {
                    progressJson.decodeFromString<LibrarianMetadata>(it)
                }.getOrNull()
            } ?: BookConverters.toLibrarianMetadata(book)

            // Overlay API-resolved data on top of it to get the latest match info
            // Only update fields if we actually have resolved data to avoid clearing good data with empty strings
            val matchMetadata = if (resolvedBook != null) {
                // Only non-empty API values overwrite the file's values. Example: series "S" with
                // seriesNumber "2" becomes the map {"S": "2"}, and a null number gives {"S": ""}.
                baseMetadata.copy(
                    title = resolvedBook.title.takeIf { it.isNotEmpty() } ?: baseMetadata.title,
                    author = resolvedBook.author?.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: baseMetadata.author,
                    series = resolvedBook.series?.takeIf { it.isNotEmpty() }
                        ?.let { mapOf(it to (resolvedBook.seriesNumber ?: "")) } ?: baseMetadata.series,
                    seriesNumber = resolvedBook.seriesNumber?.takeIf { it.isNotEmpty() } ?: baseMetadata.seriesNumber,
                    coverUrl = resolvedBook.coverUrl.takeIf { it.isNotEmpty() } ?: baseMetadata.coverUrl,
                    genres = resolvedBook.genres.takeIf { it.isNotEmpty() } ?: baseMetadata.genres,
                    apiId = book.apiId,
                    isMatchDismissed = book.isMatchDismissed,
                    // Also save the timestamp
                    lastUpdatedAt = book.lastUpdatedAt
                )
            } else {
                baseMetadata.copy(
                    apiId = book.apiId,
                    isMatchDismissed = book.isMatchDismissed,
                    // Save the timestamp even if we don't overlay API data
                    lastUpdatedAt = book.lastUpdatedAt
                )
            }

            // The merge receives the original text, not the decoded object, together with the
            // updated metadata.
            val mergedJson = LibrarianJsonMerge.merge(existingJsonString, matchMetadata)
            fileOperations.writeLibrarianJson(contentPath, mergedJson)
            Napier.i("Persisted match apiId=${book.apiId} to librarian.json for book ${book.id}", tag = "BookRepository")
        } catch (e: Exception) {
            Napier.w("Failed to persist match to librarian.json for book ${book.id}: ${e.message}", tag = "BookRepository")
            // Don't throw - failures are only logged
        }
    }

    override suspend fun updateApiIds(bookId: Int, apiId: Int?, authorId: Int?, seriesId: Int?): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // Only the three ids are written. No sidecar file is updated here.
            database.updateApiIds(bookId, apiId, authorId, seriesId)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update API IDs for book $bookId", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Runs a full syncAllBooks pass and returns its result.
     */
    override suspend fun linkLocalFiles(libraryPath: String): Result<Unit> {
        // Delegate to syncAllBooks which handles file discovery
        return syncAllBooks()
    }

    override suspend fun saveListeningSession(session: ListeningSession): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // Stores the session fields as given. No minimum-duration check happens here.
            database.saveListeningSession(
                session.bookId, session.startTime, session.endTime, session.playbackSpeed,
                session.actualDuration, session.adjustedDuration, session.bookTitle, session.bookAuthor,
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to save listening session", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Get reading history from backend API
     */
    override suspend fun getReadingHistory(groupBy: String, year: Int?, limit: Int): HistoryResponse? = withContext(Dispatchers.Default) {
        // Returns null when there is no remote repository.
        remoteRepository?.getReadingHistory(groupBy, year, limit)
    }
    
    /**
     * Get distinct author names
     */
    override suspend fun getDistinctAuthors(): List<String> = withContext(Dispatchers.Default) {
        database.getDistinctAuthors()
    }

    /**
     * Get distinct narrator names
     */
    override suspend fun getDistinctNarrators(): List<String> = withContext(Dispatchers.Default) {
        database.getDistinctNarrators()
    }

    /**
     * Get distinct series names
     */
    override suspend fun getDistinctSeries(): List<String> = withContext(Dispatchers.Default) {
        database.getDistinctSeries()
    }
    
    /**
     * Get distinct genre names from the cached genres
     */
    override suspend fun getDistinctGenres(): List<String> = withContext(Dispatchers.Default) {
        // Blank names are dropped and the rest sorted in natural string order. Example: ["b", "",
        // "A"] gives ["A", "b"].
        database.getCachedGenres().map { it.name }.filter { it.isNotBlank() }.sorted()
    }
    
    // Rebases a relative cover path onto baseUrl; URLs and absolute paths are returned unchanged.
    private fun buildCoverPath(coverUrl: String?, contentUrl: String, baseUrl: String): String? {
        // Blank covers give null, while URIs, URLs and absolute paths are returned unchanged.
        // Examples with contentUrl "Book1" and baseUrl "A/Book1": "Book1/art/c.jpg" gives
        // "A/Book1/art/c.jpg", "c.jpg" gives "A/Book1/c.jpg", and "x/y/c.jpg" keeps only its last
        // segment, "A/Book1/c.jpg".
        if (coverUrl.isNullOrBlank()) return null
        
        return when {
            coverUrl.startsWith("content://") -> coverUrl
            coverUrl.startsWith("file://") -> coverUrl
            coverUrl.startsWith("http://") -> coverUrl
            coverUrl.startsWith("https://") -> coverUrl
            coverUrl.startsWith("/") -> coverUrl
            coverUrl.startsWith(contentUrl + "/") -> {
                val path = coverUrl.removePrefix(contentUrl + "/")
                "$baseUrl/$path"
            }
            !coverUrl.contains('/') -> "$baseUrl/$coverUrl"
            else -> "$baseUrl/${coverUrl.substringAfterLast('/')}"
        }
    }
    
    private fun JsonBuilder.configureProgressJson() {
         prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
    
    private fun describeBook(book: Book): String =
        "[id=${book.id}, title='${book.title}', author='${book.author}', contentPath='${book.contentPath}', isDownloaded=${book.isDownloaded}]"
}

/**
 * True when path lies strictly under directory, with the separator written either as "/" or as a
 * percent-encoded "%2F" in any case. Examples with directory "A/B/": "A/B/c.mp3" is true,
 * "A/B%2fc" is true, and "A/BC" and "A/B" are false.
 */
fun isNestedPath(
    path: String,
    directory: String,
): Boolean {
    val parent = directory.trimEnd('/')
    return path.startsWith("$parent/") || path.startsWith("$parent%2F", ignoreCase = true)
}

/**
 * Keeps an existing download's location when an edited book replaces it. Example: existing
 * downloaded at "A/B" with cover "A/B/c.jpg", and an edited copy with no path, returns the edit
 * with contentPath "A/B", isDownloaded true, that cover, and the existing audio files unless that
 * list is empty. Without such a download, the edit is returned unchanged.
 */
fun preserveDownloadedStorageLocation(
    existing: Book?,
    edited: Book,
): Book =
    if (existing?.isDownloaded == true && !existing.contentPath.isNullOrBlank()) {
        edited.copy(
            isDownloaded = true,
            contentPath = existing.contentPath,
            localCoverPath = existing.localCoverPath ?: edited.localCoverPath,
            audioFiles = existing.audioFiles.ifEmpty { edited.audioFiles },
        )
    } else {
        edited
    }
