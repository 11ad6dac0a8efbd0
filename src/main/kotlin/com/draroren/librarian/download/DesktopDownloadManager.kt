/*
 * Downloads a book's manifest files over HTTP into a per-book folder under the configured local
 * library and publishes per-book progress as a StateFlow map ordered like the queue. startDownload
 * checks the settings and free space, then either claims the single transfer slot under the
 * downloadJobs lock or marks the book QUEUED. The launched job resolves the manifest, writes
 * librarian.json, records the download in a JSON file under the home directory, and fetches each
 * file with retries into a .part file checked against SHA-256. It then fetches the cover and
 * imports the folder through BookRepository. Pause and cancel write their status into the map
 * first, which the transfer polls, then cancel the job. A finished job's finally block starts the
 * lowest-ordered QUEUED book. Entries persisted by an earlier run are restored as QUEUED during
 * construction.
 */
package com.draroren.librarian.download

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.data.remote.applyDownloadFileHeaders
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadManifestResolver
import com.draroren.librarian.domain.download.DownloadPhase
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.download.isTransientHttpStatus
import com.draroren.librarian.domain.download.validateManifestRelativePath
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.isActiveTransfer
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrorKind
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.filesystem.FileSystemOperations
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.ClosedByteChannelException
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Desktop DownloadManager. The default scope uses a SupervisorJob, so a failing download job or
 * manifest prefetch does not cancel the scope or the other jobs launched in it. eventSyncManager
 * may be null, in which case completions are not reported.
 */
class DesktopDownloadManager(
    private val settingsManager: SettingsManager,
    private val bookRepository: BookRepository,
    private val remoteBookRepository: com.draroren.librarian.data.repository.BookRepository,
    private val httpClient: HttpClient,
    private val fileSystemOperations: FileSystemOperations,
    private val eventSyncManager: EventSyncManager?,
    private val downloadManifestResolver: DownloadManifestResolver,
    private val tokenManager: TokenManager? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : DownloadManager {

    /**
     * Every write goes through orderedProgressMap, so iterating this map gives unfinished entries
     * in queue order, then completed, then cancelled ones.
     */
    private val _downloadProgress = MutableStateFlow<Map<Int, DownloadProgress>>(emptyMap())
    override val downloadProgress: StateFlow<Map<Int, DownloadProgress>> = _downloadProgress.asStateFlow()

    // Track active download jobs
    private val downloadJobs = mutableMapOf<Int, Job>()
    /**
     * Book objects kept so a queued or restored entry can be started later by
     * startNextWaitingDownload or resumeDownload without another lookup. Entries are removed on
     * success or cancel. It is concurrent because it is written from several coroutines.
     */
    private val requestedDownloads: MutableMap<Int, Book> = ConcurrentHashMap()
    /**
     * Queue position per book id, where a lower value sorts earlier. moveDownloadToFront can make
     * values negative.
     */
    private val downloadQueueOrder: MutableMap<Int, Long> = ConcurrentHashMap()
    /**
     * Only incremented inside synchronized(downloadQueueOrder) by ensureDownloadQueueOrder, so
     * every position it hands out is distinct.
     */
    private var nextDownloadQueueOrder = 0L
    /**
     * Set when a job is registered and cleared on pause, cancel or job end, always under the
     * downloadJobs lock.
     */
    private var activeDownloadBookId: Int? = null
    /**
     * Books whose startDownload has claimed the slot but whose job is not yet in downloadJobs. A
     * non-empty set counts as an occupied slot.
     */
    private val startingDownloadBookIds = mutableSetOf<Int>()
    /**
     * Status a job was stopped for, recorded by pauseDownload or cancelDownload just before
     * cancelling. The job's CancellationException handler removes it and logs it.
     */
    private val cancellationIntents = mutableMapOf<Int, DownloadStatus>()
    /**
     * Ids whose target folder did not exist when the current attempt was started. cancelDownload
     * deletes the folder only when it removes the id from here, so a folder that existed
     * beforehand is kept.
     */
    private val freshDownloadDirectories = mutableSetOf<Int>()

    /**
     * ignoreUnknownKeys lets the progress file decode even when it carries fields the persisted
     * classes do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * All persisted downloads share one container file inside this folder.
     */
    private val persistDir = File(System.getProperty("user.home"), ".librarian/downloads")
    private val progressFile = File(persistDir, "download_progress.json")

    /**
     * Runs during construction, so the progress map already holds restored entries before any
     * caller reads it. The restarts themselves are launched in scope.
     */
    init {
        persistDir.mkdirs()
        // Restoring may launch coroutines in scope that call startDownload, so the fields above
        // must already be initialised, which declaration order ensures.
        restorePersistedDownloads()
    }

    /**
     * downloadJobs is the monitor for itself and for startingDownloadBookIds, cancellationIntents,
     * freshDownloadDirectories and activeDownloadBookId. Every read and write of these goes
     * through this helper.
     */
    private fun <T> synchronizedDownloadJobs(block: MutableMap<Int, Job>.() -> T): T {
        return synchronized(downloadJobs) { downloadJobs.block() }
    }

    /**
     * A completed job still left in the map counts as not running, so the book can be started
     * again.
     */
    private fun isDownloadStartingOrRunning(bookId: Int): Boolean = synchronizedDownloadJobs {
        startingDownloadBookIds.contains(bookId) ||
            downloadJobs[bookId]?.isCompleted == false
    }

    /**
     * A position is assigned only on first sight, so requesting the same book again keeps its
     * place in the queue.
     */
    private fun ensureDownloadQueueOrder(bookId: Int): Unit = synchronized(downloadQueueOrder) {
        if (bookId !in downloadQueueOrder) {
            downloadQueueOrder[bookId] = nextDownloadQueueOrder++
        }
    }

    /**
     * Takes one less than the current smallest position. For example, with positions {0, 1, 2} the
     * book gets -1, and with no positions at all it also gets -1.
     */
    private fun moveDownloadToFront(bookId: Int) {
        val frontOrder = (downloadQueueOrder.values.minOrNull() ?: 0L) - 1L
        downloadQueueOrder[bookId] = frontOrder
        reorderProgressMap()
    }

    /**
     * Returns a snapshot list in the same order the UI sees.
     */
    private fun orderedQueueItems(): List<DownloadProgress> =
        orderedProgressMap(_downloadProgress.value).values.toList()

    /**
     * The map encodes order in its iteration, so any change to downloadQueueOrder needs a re-sort
     * to become visible.
     */
    private fun reorderProgressMap() {
        _downloadProgress.update { progressMap ->
            orderedProgressMap(progressMap)
        }
    }

    /**
     * Weights are 0 for other statuses, 5 for COMPLETED and 6 for CANCELLED, so unfinished entries
     * come first. Entries with no queue position go last within their group. associateBy keeps
     * this order in the returned map, so map iteration follows the queue.
     */
    private fun orderedProgressMap(progressMap: Map<Int, DownloadProgress>): Map<Int, DownloadProgress> {
        // Completed then cancelled entries go last; everything else follows the queue order.
        return progressMap.values
            .sortedWith(
                compareBy<DownloadProgress> {
                    when (it.status) {
                        DownloadStatus.COMPLETED -> 5
                        DownloadStatus.CANCELLED -> 6
                        else -> 0
                    }
                }
                    .thenBy { downloadQueueOrder[it.bookId] ?: Long.MAX_VALUE }
            )
            .associateBy { it.bookId }
    }

    /**
     * The public entry always asks to take the slot now. Only the restore path passes false.
     */
    override suspend fun startDownload(book: Book): Result<Unit> = startDownload(book, activateNow = true)

    /**
     * Returns success when the book is started, queued or already active. It returns failure only
     * for a missing library path, too little space or an exception while starting. With
     * activateNow false, the book is only marked QUEUED and the slot is never claimed.
     */
    private suspend fun startDownload(book: Book, activateNow: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Napier.d("Starting download for book: ${book.title}")

            // A quick check before any state is touched. It is repeated under the lock below
            // because another call can start the same book in between.
            if (isDownloadStartingOrRunning(book.id)) {
                Napier.d("Download already active for book: ${book.title}")
                return@withContext Result.success(Unit)
            }
            requestedDownloads[book.id] = book
            ensureDownloadQueueOrder(book.id)

            // Read from the current settings at call time, so a changed library path applies to
            // the next start.
            val downloadDirPath = settingsManager.settings.value.localLibraryPath
            if (downloadDirPath.isBlank()) {
                val message = "No download directory configured in settings"
                Napier.e(message)
                updateProgress(
                    book.id,
                    DownloadProgress(
                        bookId = book.id,
                        bookTitle = book.title,
                        bookAuthor = book.author ?: "Unknown Author",
                        status = DownloadStatus.FAILED,
                        error = UserErrors.forKind(UserErrorKind.STORAGE_PERMISSION, message)
                    )
                )
                return@withContext Result.failure(IllegalStateException(message))
            }
            val downloadDir = File(downloadDirPath)
            // The name may contain '/', so bookDir can be nested, as in Author/Series/Title_12.
            val bookDir = File(downloadDir, buildBookDirectoryName(book))

            // Check available disk space before starting the download.
            // Require at least 2x the estimated file size.
            val estimatedSize = book.fileSize ?: 0L
            // A null or zero fileSize skips the space check entirely.
            if (estimatedSize > 0) {
                downloadDir.mkdirs()
                // If the file store cannot be queried, free space is taken as 0, so any book with
                // a known size then fails as storage full.
                val usableSpace = try {
                    Files.getFileStore(downloadDir.toPath()).usableSpace
                } catch (_: Exception) {
                    0L
                }
                // For a 300 MB book, 600 MB must be free. With 500 MB free the book fails with
                // STORAGE_FULL and no job is created.
                if (usableSpace < estimatedSize * 2) {
                    val message = "Insufficient disk space: ${formatBytes(usableSpace)} free, " +
                        "~${formatBytes(estimatedSize)} needed"
                    Napier.w(message)
                    updateProgress(
                        book.id,
                        DownloadProgress(
                            bookId = book.id,
                            bookTitle = book.title,
                            bookAuthor = book.author ?: "Unknown Author",
                            status = DownloadStatus.FAILED,
                            error = UserErrors.forKind(UserErrorKind.STORAGE_FULL, message)
                        )
                    )
                    return@withContext Result.failure(IllegalStateException(message))
                }
            }

            // Only one transfer runs at a time; the rest wait as QUEUED for startNextWaitingDownload.
            // The duplicate check, the slot check and the starting mark are taken under one lock.
            // The mark, set when this call starts the job now, makes a second startDownload for the
            // same book return early until the job is registered.
            val slotTaken = synchronizedDownloadJobs {
                // Null means this book is already starting or running, and the elvis below then
                // returns success without changes.
                if (startingDownloadBookIds.contains(book.id) || this[book.id]?.isCompleted == false) {
                    null
                } else {
                    // The slot is taken if another book is mid-start or any registered job has not
                    // completed.
                    val taken = startingDownloadBookIds.isNotEmpty() || values.any { !it.isCompleted }
                    // The mark is set only when this call will launch the job. The catch block
                    // below clears it if starting throws.
                    if (activateNow && !taken) startingDownloadBookIds.add(book.id)
                    taken
                }
            } ?: return@withContext Result.success(Unit)
            // Queuing keeps the existing entry's counters, such as restored byte counts, and only
            // sets title, author, QUEUED and the target path.
            if (!activateNow || slotTaken) {
                updateProgress(
                    book.id,
                    (_downloadProgress.value[book.id]
                        ?: DownloadProgress(bookId = book.id, status = DownloadStatus.QUEUED)).copy(
                        bookTitle = book.title,
                        bookAuthor = book.author ?: "Unknown Author",
                        status = DownloadStatus.QUEUED,
                        targetDirectoryPath = bookDir.absolutePath
                    )
                )
                return@withContext Result.success(Unit)
            }

            // Recorded before the job runs mkdirs, and copied into freshDownloadDirectories at
            // registration.
            val createdDirectory = !bookDir.exists()

            // A new entry replaces any earlier one, so a previous error or byte count is cleared
            // when a transfer starts.
            updateProgress(book.id, DownloadProgress(
                bookId = book.id,
                bookTitle = book.title,
                bookAuthor = book.author ?: "Unknown Author",
                status = DownloadStatus.DOWNLOADING,
                targetDirectoryPath = bookDir.absolutePath
            ))

            // LAZY start means the body, and its finally that removes the map entry by identity,
            // cannot run before the job is put into downloadJobs below.
            val downloadJob = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    setPhase(book.id, DownloadPhase.FETCHING_METADATA)

                    // Manifest resolution runs as a separate async in scope. FullManifest awaits
                    // it and refetches once on failure. A null result becomes an IOException that
                    // goes to the generic catch and marks the book FAILED, without the per-file
                    // retries.
                    val fullManifest = FullManifest(book, scope.async { resolveManifest(downloadManifestResolver, book) })
                    val manifest = fullManifest.get()
                        ?: throw IOException("Failed to fetch book manifest")
                    setPhase(book.id, DownloadPhase.TRANSFERRING)

                    // mkdirs also creates the author and series parent folders from
                    // buildBookDirectoryName.
                    if (!bookDir.exists()) {
                        bookDir.mkdirs()
                    }

                    // Write initial librarian.json for playback info from catalog metadata
                    writeInitialLibrarianJson(book, bookDir)

                    // Persist download state so it can be restored on app restart
                    persistDownloadProgress(book, manifest, bookDir)

                    // Sum of the manifest sizes of the files finished so far. downloadSingleFile
                    // adds its own bytes to this base to report overall progress.
                    var totalBytesDownloaded = 0L
                    manifest.files.forEachIndexed { index, fileInfo ->
                        // 0..maxRetries gives six attempts in all: the first try plus five
                        // retries, for failures isRetryableDownloadFailure accepts.
                        val maxRetries = 5
                        // Counts only failed attempts for the current file and starts again at 0
                        // for each file.
                        var attempt = 0
                        while (true) {
                            // Checked before every attempt, including after a backoff delay, so a
                            // pause or cancel during the wait stops the job.
                            ensureBookDownloadIsActive(book.id)
                            val result = downloadSingleFile(
                                book,
                                fileInfo,
                                bookDir,
                                index,
                                manifest.files.size,
                                totalBytesDownloaded,
                                manifest.totalSize,
                                fullManifest
                            )
                            // A success breaks out of the loop. A failure is kept so it can be
                            // classified for retry.
                            val error = result.exceptionOrNull() as? Exception ?: break
                            // Rethrowing hands the error to the job's generic catch, which marks
                            // the book FAILED with a user message.
                            if (attempt >= maxRetries || !isRetryableDownloadFailure(error)) throw error
                            // Exponential backoff plus up to 1 s of jitter. Attempt 0 waits 1–2 s
                            // and attempt 4 waits 16–17 s.
                            val delayMs = 1000L * (1 shl attempt) + (Math.random() * 1000).toLong()
                            Napier.w("Retryable error for ${fileInfo.filename}, retrying in ${delayMs}ms: ${error.message}")
                            // delay is cancellable, so cancelling the job during a backoff ends
                            // the wait at once.
                            delay(delayMs)
                            attempt++
                        }
                        // Adds the manifest size, not the bytes written, so a file skipped because
                        // it already matched counts fully.
                        totalBytesDownloaded += fileInfo.size
                    }

                    // Check if download was cancelled during file downloads
                    ensureBookDownloadIsActive(book.id)

                    // Download cover image separately (not part of manifest files)
                    setPhase(book.id, DownloadPhase.SAVING_DETAILS)
                    // Cover errors are logged inside downloadCover and never fail the download.
                    downloadCover(book, bookDir)

                    // Import into library
                    val localPath = bookDir.absolutePath
                    // The imported book is marked downloaded and points at the folder. The same
                    // object is sent with the completion event.
                    val downloadedBook = book.copy(isDownloaded = true, contentPath = localPath)
                    setPhase(book.id, DownloadPhase.ADDING_TO_LIBRARY)
                    // A failed import becomes an IllegalStateException with a localized message,
                    // so the entry ends as FAILED even though all files are on disk.
                    val importResult = bookRepository.scanAndImportBook(book.id, localPath, downloadedBook)
                    importResult.exceptionOrNull()?.let { error ->
                        Napier.e("Import of downloaded book ${book.id} at $localPath failed", error)
                        throw IllegalStateException(getString("download_import_failed"), error)
                    }

                    // Copies the current entry so the title, author and phase survive, and sets
                    // the final counts to the manifest totals.
                    updateProgress(
                        book.id,
                        (_downloadProgress.value[book.id]
                            ?: DownloadProgress(bookId = book.id, status = DownloadStatus.COMPLETED)).copy(
                            status = DownloadStatus.COMPLETED,
                            progress = 1f,
                            bytesDownloaded = totalBytesDownloaded,
                            totalBytes = manifest.totalSize,
                            completedFileCount = manifest.files.size,
                            totalFileCount = manifest.files.size
                        )
                    )

                    Napier.d("Download completed successfully for book: ${book.title}")
                    // Skipped when no EventSyncManager was supplied.
                    eventSyncManager?.queueDownloadComplete(book.id, book = downloadedBook)

                    // The persisted entry is dropped only on success. A failed job keeps it, so
                    // the book is restored as QUEUED on the next launch.
                    clearPersistedDownload(book.id)
                    requestedDownloads.remove(book.id)
                } catch (e: CancellationException) {
                    // job.cancel() and ensureBookDownloadIsActive both arrive here, since
                    // kotlinx's CancellationException is this class on the JVM. The map status was
                    // already set by pauseDownload or cancelDownload, so only the intent is
                    // cleared.
                    val intent = synchronizedDownloadJobs { cancellationIntents.remove(book.id) }
                    Napier.d("Download for book ${book.id} stopped: ${intent ?: DownloadStatus.CANCELLED}")
                    // Rethrown so the coroutine ends as cancelled rather than as a handled
                    // failure.
                    throw e
                } catch (e: Exception) {
                    Napier.e("Download failed: ${book.title}", e)
                    // Checksum-unavailable failures get their own translatable message.
                    val errorMessage = when (e) {
                        is ChecksumUnavailableException -> getString("download_verification_unavailable")
                        else -> UserErrors.message(e)
                    }
                    // Keeps the other fields of the entry, such as the bytes reached, and sets
                    // FAILED with the message chosen above.
                    updateProgress(
                        book.id,
                        (_downloadProgress.value[book.id]
                            ?: DownloadProgress(bookId = book.id, status = DownloadStatus.FAILED)).copy(
                            status = DownloadStatus.FAILED,
                            error = errorMessage
                        )
                    )
                } finally {
                    // The identity check keeps a newer job for the same book, registered after a
                    // pause and resume, from being removed by this older job's finally.
                    val finishedJob = coroutineContext[Job]
                    synchronizedDownloadJobs {
                        if (this[book.id] === finishedJob) remove(book.id)
                        if (activeDownloadBookId == book.id) activeDownloadBookId = null
                        // Dropping the id here means a later cancel of a finished or failed
                        // attempt never deletes its folder.
                        freshDownloadDirectories.remove(book.id)
                    }
                    // Free the slot for the next queued download
                    startNextWaitingDownload()
                }
            }

            // Registering the job and clearing the starting mark in one locked block keeps the
            // book from ever looking neither starting nor running to a concurrent startDownload.
            synchronizedDownloadJobs {
                put(book.id, downloadJob)
                startingDownloadBookIds.remove(book.id)
                activeDownloadBookId = book.id
                if (createdDirectory) freshDownloadDirectories.add(book.id)
            }
            // Started only after registration, as required by the LAZY start above.
            downloadJob.start()

            Result.success(Unit)
        } catch (e: Exception) {
            // Clearing the mark here keeps a failed start from holding the slot, since
            // startingDownloadBookIds counts as occupied.
            synchronizedDownloadJobs { startingDownloadBookIds.remove(book.id) }
            Napier.e("Failed to start download: ${e.message}")
            // Replaces the entry entirely, so the title and author recorded earlier are not kept
            // on this path.
            updateProgress(book.id, DownloadProgress(
                bookId = book.id,
                status = DownloadStatus.FAILED,
                error = "Failed to start download: ${e.message}"
            ))
            Result.failure(e)
        }
    }

    /**
     * Download one manifest file into [bookDir] and return its absolute path.
     *
     * Bytes are streamed into a ".part" file that replaces the final file only after the
     * transfer is complete and the checksum (if any) matches. A file already present with the
     * expected size and checksum is skipped.
     */
    private suspend fun downloadSingleFile(
        book: Book,
        fileInfo: DownloadFileInfo,
        bookDir: File,
        fileIndex: Int,
        totalFiles: Int,
        totalBytesDownloaded: Long,
        totalSize: Long,
        fullManifest: FullManifest
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The manifest's relative path passes through validateManifestRelativePath before it
            // is joined to bookDir. Any exception from it becomes a failed Result for this file.
            val targetFile = File(bookDir, validateManifestRelativePath(fileInfo.filename))
            targetFile.parentFile?.mkdirs()

            // The size must match exactly before hashing. If no expected checksum can be found, a
            // matching size alone is enough to skip.
            if (targetFile.exists() && targetFile.length() == fileInfo.size &&
                existingFileMatchesChecksum(targetFile, fileInfo, fullManifest)
            ) {
                Napier.d("File already exists with matching checksum, skipping download: ${fileInfo.filename}")
                return@withContext Result.success(targetFile.absolutePath)
            }

            // remoteFilename is the name used to rebuild URLs that contain '#'. Other URLs are
            // used unchanged.
            val requestUrl = sanitizeDownloadRequestUrl(fileInfo.downloadUrl, fileInfo.remoteFilename)
            // For example, 01.mp3 is written as 01.mp3.part. outputStream() truncates, so each
            // attempt starts the file again from byte 0.
            val partFile = File(targetFile.parentFile, "${targetFile.name}.part")

            // A third-party backend's file carries its own authorization instead of the app's.
            httpClient.prepareGet(requestUrl) { applyDownloadFileHeaders(fileInfo) }.execute { response ->
                if (!response.status.isSuccess()) {
                    // A non-2xx status becomes HttpStatusException, whose code decides through
                    // isTransientHttpStatus whether the retry loop tries again.
                    throw HttpStatusException(response.status.value, response.status.description)
                }
                // The body is streamed in 8 KiB chunks straight to disk, so large files are never
                // held in memory.
                val channel = response.bodyAsChannel()
                partFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var fileBytes = 0L
                    while (!channel.isClosedForRead) {
                        // Checked per chunk, so a pause or cancel stops mid-file and leaves the
                        // partial .part file in place.
                        ensureBookDownloadIsActive(book.id)
                        val read = channel.readAvailable(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        fileBytes += read

                        // For example, if earlier files total 50 MB and this one has read 2 MB so
                        // far, downloaded is 52 MB. With totalSize 100 MB, progress is 0.52.
                        val downloaded = totalBytesDownloaded + fileBytes
                        // Returning null when the entry is PAUSED or CANCELLED keeps a concurrent
                        // pause or cancel from being overwritten back to DOWNLOADING.
                        updateExistingProgress(book.id) { current ->
                            if (current.status == DownloadStatus.PAUSED || current.status == DownloadStatus.CANCELLED) {
                                null
                            } else {
                                current.copy(
                                    status = DownloadStatus.DOWNLOADING,
                                    progress = if (totalSize > 0L) downloaded.toFloat() / totalSize else 0f,
                                    bytesDownloaded = downloaded,
                                    totalBytes = totalSize,
                                    completedFileCount = fileIndex,
                                    totalFileCount = totalFiles
                                )
                            }
                        }
                    }
                }
            }

            // A short file throws TransferRestartedException, which the retry loop always treats
            // as retryable. A file larger than expected passes this check.
            if (partFile.length() < fileInfo.size) {
                throw TransferRestartedException("Incomplete transfer for ${fileInfo.filename}; restart required")
            }

            // Verify checksum before promoting the part file
            val expected = normalizeSha256(resolveChecksum(fileInfo, fullManifest))
            // A null expected value means no checksum is known, and the file is accepted
            // unverified. resolveChecksum throws ChecksumUnavailableException when it needs the
            // manifest and cannot get it.
            if (expected != null) {
                val actual = sha256Hex(partFile)
                // A hashing error gives null, which also counts as a mismatch. Whether the
                // resulting IOException is retried depends on its message in
                // isRetryableDownloadFailure.
                if (actual != expected) {
                    partFile.delete()
                    throw IOException("Checksum mismatch for ${fileInfo.filename}: expected $expected, got $actual")
                }
            }

            // File.renameTo is not guaranteed to replace an existing file, so the old copy is
            // removed first.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            if (!partFile.renameTo(targetFile)) {
                throw IOException("Failed to move downloaded file into place: ${fileInfo.filename}")
            }

            Result.success(targetFile.absolutePath)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other error is returned as a failure so the caller's loop can decide about
            // retrying.
            Napier.e("Failed to download ${fileInfo.filename}: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Runs after all manifest files are in place and writes cover.png, cover.webp or cover.jpg
     * beside them.
     */
    private suspend fun downloadCover(book: Book, bookDir: File) {
        val coverUrl = book.coverUrl
        if (coverUrl.isBlank()) return
        try {
            // Determine extension from URL, default to jpg
            val ext = when {
                // Only the URL suffix is checked, so a URL ending in a query such as cover.png?v=2
                // is saved as jpg.
                coverUrl.endsWith(".png", ignoreCase = true) -> "png"
                coverUrl.endsWith(".webp", ignoreCase = true) -> "webp"
                else -> "jpg"
            }
            val coverFile = File(bookDir, "cover.$ext")
            // An existing cover of the same extension is kept and no request is made.
            if (coverFile.exists()) return // already downloaded
            // Sent without applyDownloadFileHeaders, unlike the manifest files.
            val response = httpClient.get(coverUrl)
            // A non-2xx response is skipped silently and leaves no cover file.
            if (response.status.value in 200..299) {
                val channel = response.bodyAsChannel()
                // The whole image is buffered in memory and written in one call, so no partial
                // cover file is left by a failed read.
                val baos = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (!channel.isClosedForRead) {
                    val read = channel.readAvailable(buffer)
                    if (read == -1) break
                    baos.write(buffer, 0, read)
                }
                coverFile.writeBytes(baos.toByteArray())
                Napier.d("Downloaded cover to ${coverFile.absolutePath}")
            }
        } catch (e: Exception) {
            Napier.w("Failed to download cover: ${e.message}")
            // Non-fatal — book is still usable without a cover
        }
    }

    /**
     * Writes PAUSED first so the running transfer's next status check stops it, then cancels the
     * job. The files, the .part file and the persisted entry stay, and the cancelled job's own
     * finally block starts the next queued book.
     */
    override suspend fun pauseDownload(bookId: Int): Result<Unit> {
        Napier.d("Pausing download for book $bookId")

        // Cancel the job and set status to PAUSED
        val currentProgress = _downloadProgress.value[bookId]
        // Pausing needs an existing entry. A book never seen gets a failure.
        if (currentProgress == null) {
            return Result.failure(IllegalArgumentException("Download not found"))
        }

        updateProgress(
            bookId,
            currentProgress.copy(status = DownloadStatus.PAUSED)
        )
        // Taking the job out of the map lets isDownloadStartingOrRunning report the book as free
        // at once, before the cancelled job finishes.
        synchronizedDownloadJobs {
            downloadJobs.remove(bookId)?.let { job ->
                cancellationIntents[bookId] = DownloadStatus.PAUSED
                job.cancel()
            }
            if (activeDownloadBookId == bookId) activeDownloadBookId = null
        }

        return Result.success(Unit)
    }

    /**
     * Moves the book to the front and calls startDownload. If another transfer holds the slot, the
     * book becomes QUEUED at the head and runs next. Already-finished files are skipped by their
     * size and checksum check.
     */
    override suspend fun resumeDownload(bookId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Napier.d("Resuming download for book $bookId")

            // Resume the download
            val currentProgress = _downloadProgress.value[bookId]
            // Only entries already in the progress map can be resumed.
            if (currentProgress == null) {
                return@withContext Result.failure(IllegalArgumentException("Download not found"))
            }

            // Move to front of queue
            moveDownloadToFront(bookId)

            // Check if we have the book object to restart
            val book = requestedDownloads[bookId]
                    ?: bookRepository.getBook(bookId).getOrNull()
                    ?: return@withContext Result.failure(IllegalArgumentException("Book details not found for resuming download. Please restart the download manually."))

            // startDownload returns a Result rather than throwing, so its failures reach the
            // caller unchanged.
            return@withContext startDownload(book)
        } catch (e: Exception) {
            // Thrown errors, such as from the repository lookup, are wrapped with a
            // resume-specific prefix.
            val message = e.message ?: "Unknown error"
            return@withContext Result.failure(Exception("Failed to resume download: $message"))
        }
    }

    /**
     * Swaps queue positions with the neighbour in display order. For example, with A=0 and B=1,
     * moving B up gives B=0 and A=1. A missing position falls back to the item's index in the
     * list.
     */
    override suspend fun reorderDownload(bookId: Int, moveUp: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        val orderedDownloads = orderedQueueItems()
        val currentIndex = orderedDownloads.indexOfFirst { it.bookId == bookId }
        if (currentIndex == -1) return@withContext Result.failure(IllegalArgumentException("Download not found"))

        val targetIndex = if (moveUp) currentIndex - 1 else currentIndex + 1
        // Moving past either end leaves everything unchanged and succeeds.
        if (targetIndex !in orderedDownloads.indices) return@withContext Result.success(Unit)

        val current = orderedDownloads[currentIndex]
        val target = orderedDownloads[targetIndex]
        val currentOrder = downloadQueueOrder[current.bookId] ?: currentIndex.toLong()
        val targetOrder = downloadQueueOrder[target.bookId] ?: targetIndex.toLong()
        downloadQueueOrder[current.bookId] = targetOrder
        downloadQueueOrder[target.bookId] = currentOrder
        reorderProgressMap()

        // Completed and cancelled entries are skipped when looking for the entry now at the head
        // of the queue.
        val newTop = orderedQueueItems().firstOrNull {
            it.status != DownloadStatus.COMPLETED &&
                it.status != DownloadStatus.CANCELLED
        }
        // When the new head's status is not an active transfer according to isActiveTransfer, it
        // is resumed. That call only queues it at the front if another job holds the slot.
        if (newTop != null && !newTop.status.isActiveTransfer()) {
            return@withContext resumeDownload(newTop.bookId)
        }
        Result.success(Unit)
    }

    /**
     * Writes CANCELLED first so the transfer stops at its next check. It then removes every record
     * of the book from the job, queue, request and persistence state, and deletes the folder only
     * if this attempt created it.
     */
    override suspend fun cancelDownload(bookId: Int): Result<Unit> {
        Napier.d("Cancelling download for book $bookId")
        val currentProgress = _downloadProgress.value[bookId]

        // Set status to CANCELLED but preserve other fields (like errorMessage) if relevant
        val newProgress = currentProgress?.copy(status = DownloadStatus.CANCELLED)
            ?: DownloadProgress(bookId = bookId, status = DownloadStatus.CANCELLED)

        updateProgress(bookId, newProgress)
        // The block's value is the result of freshDownloadDirectories.remove, which is true only
        // if the cancelled attempt created the folder.
        val createdDirectoryForCancelledAttempt = synchronizedDownloadJobs {
            downloadJobs.remove(bookId)?.let { job ->
                cancellationIntents[bookId] = DownloadStatus.CANCELLED
                job.cancel()
            }
            if (activeDownloadBookId == bookId) activeDownloadBookId = null
            startingDownloadBookIds.remove(bookId)
            freshDownloadDirectories.remove(bookId)
        }
        // Without a stored Book, startNextWaitingDownload will not pick this entry again.
        requestedDownloads.remove(bookId)
        downloadQueueOrder.remove(bookId)

        // Remove from persistence so it won't be restored on restart
        clearPersistedDownload(bookId)

        // Clean up partially downloaded files only for the attempt this action cancelled.
        val targetDirectoryPath = currentProgress?.targetDirectoryPath
            ?: return Result.success(Unit)
        // A folder that existed before this attempt, for example from an earlier completed
        // download, is left on disk.
        if (createdDirectoryForCancelledAttempt) {
            val targetDir = File(targetDirectoryPath)
            if (targetDir.exists()) {
                // Removes everything in the book folder, including finished files, .part files,
                // librarian.json and the cover.
                targetDir.deleteRecursively()
                Napier.d("Deleted partial download directory: ${targetDir.absolutePath}")
            }
        }

        return Result.success(Unit)
    }

    /**
     * Only drops the visible entry. Any running job, queue position and persisted record are left
     * as they are.
     */
    override suspend fun clearDownload(bookId: Int): Result<Unit> {
        Napier.d("Clearing download entry for book $bookId")
        _downloadProgress.update { progressMap ->
            orderedProgressMap(progressMap - bookId)
        }
        return Result.success(Unit)
    }

    /**
     * QUEUED and PAUSED entries do not count as downloading.
     */
    override fun isDownloading(bookId: Int): Boolean {
        val progress = _downloadProgress.value[bookId]
        return progress?.status == DownloadStatus.DOWNLOADING ||
            progress?.status == DownloadStatus.DOWNLOADING_PLAYABLE
    }

    override fun getDownloadProgress(bookId: Int): DownloadProgress? {
        return _downloadProgress.value[bookId]
    }

    /**
     * FAILED, COMPLETED and CANCELLED entries are excluded.
     */
    override fun getActiveDownloads(): List<DownloadProgress> {
        return _downloadProgress.value.values.filter {
            it.status == DownloadStatus.DOWNLOADING ||
                it.status == DownloadStatus.DOWNLOADING_PLAYABLE ||
                it.status == DownloadStatus.QUEUED ||
                it.status == DownloadStatus.PAUSED
        }
    }

    /** Update the current lifecycle [DownloadPhase] of an active download. */
    private fun setPhase(bookId: Int, phase: DownloadPhase) {
        // Speed and time estimate are reset to 0 on each phase change. A book with no entry is
        // left untouched.
        updateExistingProgress(bookId) { current ->
            current.copy(downloadSpeedBytesPerSecond = 0L, estimatedTimeRemainingSeconds = 0L, phase = phase)
        }
    }

    /**
     * Changes the book's entry in one update, so a pause or cancel made meanwhile is kept. No
     * entry, or null from [change], leaves the map as it is.
     */
    private fun updateExistingProgress(bookId: Int, change: (DownloadProgress) -> DownloadProgress?) {
        // The change runs inside update, so it is applied to the latest map, and update retries it
        // if another writer got in first.
        _downloadProgress.update { progressMap ->
            val next = progressMap[bookId]?.let(change) ?: return@update progressMap
            orderedProgressMap(progressMap + (bookId to next))
        }
    }

    /**
     * Unlike updateExistingProgress, this always writes the given entry, even over a pause or
     * cancel.
     */
    internal fun updateProgress(bookId: Int, progress: DownloadProgress) {
        // Stamp the completion time the first time an entry is reported as completed
        val normalizedProgress = if (progress.status == DownloadStatus.COMPLETED && progress.completedAtMs == null) {
            progress.copy(completedAtMs = PlatformTime.currentTimeMillis())
        } else {
            progress
        }
        _downloadProgress.update { progressMap ->
            orderedProgressMap(progressMap + (bookId to normalizedProgress))
        }
    }

    /**
     * Throwing CancellationException inside the job unwinds it exactly like job.cancel(). A book
     * with no entry counts as active.
     */
    private fun ensureBookDownloadIsActive(bookId: Int) {
        val currentProgress = _downloadProgress.value[bookId]
        if (currentProgress?.status == DownloadStatus.CANCELLED) {
            throw CancellationException("Download cancelled")
        }
        if (currentProgress?.status == DownloadStatus.PAUSED) {
            throw CancellationException("Download paused")
        }
    }

    /**
     * Called from each job's finally block. It does nothing while any registered job is
     * unfinished; otherwise it starts the QUEUED entry with the lowest queue position that still
     * has a stored Book.
     */
    private fun startNextWaitingDownload() {
        if (synchronizedDownloadJobs { values.any { !it.isCompleted } }) {
            return
        }
        val waiting = _downloadProgress.value.values
            .filter { it.status == DownloadStatus.QUEUED && requestedDownloads[it.bookId] != null }
            .sortedBy { downloadQueueOrder[it.bookId] ?: Long.MAX_VALUE }
            .firstOrNull()
        if (waiting != null) {
            val book = requestedDownloads[waiting.bookId]
            if (book != null) {
                // Launched rather than called directly, because this runs in a non-suspending
                // finally. startDownload re-checks the slot under the lock.
                scope.launch {
                    startDownload(book)
                }
            }
        }
    }

    /**
     * Synchronized on this instance, a different monitor from downloadJobs, so the two
     * file-rewriting methods do not interleave. It rewrites the whole file with the book's old
     * record replaced by a new one. Errors are only logged, and the download goes on.
     */
    @Synchronized
    private fun persistDownloadProgress(book: Book, manifest: DownloadManifestResponse, bookDir: File) {
        try {
            val container = loadPersistedDownloads().toMutableList()
            container.removeAll { it.bookId == book.id }
            // Only audio entries are recorded, matched by type or by extension. For example, a
            // file with type "other" named part1.M4B is kept because its lowercased extension is
            // m4b.
            val audioExtensions = setOf("mp3", "m4a", "m4b", "aac", "ogg", "flac", "wav")
            val audioFiles = manifest.files.filter {
                it.type.equals("audio", ignoreCase = true) ||
                    it.filename.substringAfterLast('.', "").lowercase() in audioExtensions
            }
            val persistedFiles = audioFiles.map { af ->
                PersistedFileInfo(af.filename, af.size, af.type, af.downloadUrl, af.cdnUrl, af.checksum)
            }
            // Byte and file counts are stored as zero here. restorePersistedDownloads recounts
            // them from the files on disk.
            container.add(
                PersistedDownload(
                    book.id,
                    book.title,
                    book.author ?: "Unknown Author",
                    manifest.totalSize,
                    0L,
                    bookDir.absolutePath,
                    audioFiles.firstOrNull()?.filename ?: "",
                    book.apiId ?: book.id,
                    persistedFiles,
                    0
                )
            )
            val jsonString = json.encodeToString(
                PersistedDownloadsContainer.serializer(),
                PersistedDownloadsContainer(container)
            )
            // Write to a temp file first, then replace the progress file
            val tempFile = File(progressFile.parentFile, progressFile.name + ".tmp")
            // The new content is written to a temporary file first, so the progress file is only
            // replaced after the write finishes.
            tempFile.writeText(jsonString)
            // If the rename cannot replace the existing file, the old file is deleted and the
            // temporary one is copied over it.
            if (!tempFile.renameTo(progressFile)) {
                progressFile.delete()
                tempFile.copyTo(progressFile)
                tempFile.delete()
            }
        } catch (e: Exception) {
            Napier.w("Failed to persist download progress: ${e.message}")
        }
    }

    /**
     * Uses the same read, filter and rewrite sequence as persistDownloadProgress, without adding a
     * record.
     */
    @Synchronized
    private fun clearPersistedDownload(bookId: Int) {
        try {
            val container = loadPersistedDownloads().toMutableList()
            container.removeAll { it.bookId == bookId }
            val jsonString = json.encodeToString(
                PersistedDownloadsContainer.serializer(),
                PersistedDownloadsContainer(container)
            )
            val tempFile = File(progressFile.parentFile, progressFile.name + ".tmp")
            tempFile.writeText(jsonString)
            if (!tempFile.renameTo(progressFile)) {
                progressFile.delete()
                tempFile.copyTo(progressFile)
                tempFile.delete()
            }
        } catch (e: Exception) {
            Napier.w("Failed to clear persisted download: ${e.message}")
        }
    }

    /**
     * A missing or unreadable file yields an empty list. The next persist or clear then overwrites
     * the file with a fresh container.
     */
    private fun loadPersistedDownloads(): List<PersistedDownload> {
        return try {
            if (!progressFile.exists()) {
                emptyList()
            } else {
                val jsonString = progressFile.readText()
                json.decodeFromString<PersistedDownloadsContainer>(jsonString).downloads
            }
        } catch (e: Exception) {
            Napier.w("Failed to load persisted downloads: ${e.message}")
            emptyList()
        }
    }

    /**
     * Rebuilds QUEUED entries from the persisted records using what is on disk, then launches a
     * coroutine that resolves each Book and restarts the queue. Any error is logged and leaves the
     * manager empty.
     */
    private fun restorePersistedDownloads() {
        try {
            val persisted = loadPersistedDownloads()
            if (persisted.isEmpty()) return

            val restored = mutableMapOf<Int, DownloadProgress>()
            for (p in persisted) {
                // Recount what is already on disk
                var completedCount = p.completedFileCount
                // When the folder is missing, the stored counts are used instead.
                if (p.audioFiles.isNotEmpty() && p.targetDirectoryPath.isNotEmpty()) {
                    val bookDir = File(p.targetDirectoryPath)
                    if (bookDir.exists()) {
                        // A file counts as done when it is at least its expected size. A name
                        // rejected by restoredFile counts as missing.
                        completedCount = p.audioFiles.count { af ->
                            val file = restoredFile(bookDir, af.filename)
                            file != null && file.exists() && file.length() >= af.size
                        }
                    }
                }
                var bytesDownloaded = p.bytesDownloaded
                if (p.audioFiles.isNotEmpty() && p.targetDirectoryPath.isNotEmpty()) {
                    val bookDir = File(p.targetDirectoryPath)
                    if (bookDir.exists()) {
                        // Sums the lengths of the audio files present. For example, 50 MB and 30
                        // MB on disk against a 200 MB total gives 80 MB and progress 0.4.
                        bytesDownloaded = p.audioFiles.fold(0L) { total, af ->
                            val file = restoredFile(bookDir, af.filename)
                            total + if (file != null && file.exists()) file.length() else 0L
                        }
                    }
                }
                // Every restored entry is QUEUED, whatever state it had before the restart,
                // including paused.
                restored[p.bookId] = DownloadProgress(
                    bookId = p.bookId,
                    bookTitle = p.bookTitle,
                    bookAuthor = p.bookAuthor,
                    status = DownloadStatus.QUEUED,
                    progress = if (p.totalBytes > 0L) bytesDownloaded.toFloat() / p.totalBytes else 0f,
                    bytesDownloaded = bytesDownloaded,
                    totalBytes = p.totalBytes,
                    completedFileCount = completedCount,
                    totalFileCount = p.audioFiles.size,
                    targetDirectoryPath = p.targetDirectoryPath
                )
                // Positions are assigned in file order, so the queue keeps the order the records
                // were saved in.
                ensureDownloadQueueOrder(p.bookId)
            }
            // Replaces the map outright. This runs from init, before any other writer exists.
            _downloadProgress.value = orderedProgressMap(restored)
            Napier.i("Restored ${restored.size} persisted downloads")

            val ordered = restored.values.sortedBy { downloadQueueOrder[it.bookId] ?: Long.MAX_VALUE }
            // Catalog ids come from the persisted records, where the book's apiId or its own id
            // was stored.
            val catalogIds = persisted.associate { it.bookId to it.manifestBookId }
            // Book lookups suspend, so restarts run in scope after construction. Only the first
            // resolvable entry in queue order asks to activate; if an entry cannot be resolved the
            // next one is tried rather than abandoning the whole queue. A catalog book is not in
            // the library until its download completes, so it is fetched from the catalog.
            scope.launch {
                // Becomes true after the first resolved book, so later books are passed
                // activateNow=false and only queued.
                var activated = false
                ordered.forEach { progress ->
                    val book = requestedDownloads[progress.bookId]
                        ?: bookRepository.getBook(progress.bookId).getOrNull()
                        ?: catalogIds[progress.bookId]?.let { id ->
                            runCatching { remoteBookRepository.getBookById(id).toDomainModel() }.getOrNull()
                        }
                    if (book == null) {
                        Napier.w("Could not fetch book ${progress.bookId} for resume, trying next in queue")
                        return@forEach
                    }
                    requestedDownloads[progress.bookId] = book
                    // The Result is not checked. A failure is already visible as a FAILED entry
                    // written by startDownload.
                    startDownload(book, activateNow = !activated)
                    activated = true
                }
            }
        } catch (e: Exception) {
            Napier.w("Failed to restore persisted downloads: ${e.message}")
        }
    }

    /**
     * For example, author "A: B", title "T?", id 7 and no series give "A_ B/T__7". With series "S"
     * the result is "A_ B/S/T__7". The id suffix keeps books with the same title apart.
     */
    internal fun buildBookDirectoryName(book: Book): String {
        val safeAuthor = sanitizeFileName(book.author ?: "Unknown Author")
        val safeTitle = sanitizeFileName(book.title)
        val series = book.series
        return if (!series.isNullOrBlank()) {
            "$safeAuthor/${sanitizeFileName(series)}/${safeTitle}_${book.id}"
        } else {
            "$safeAuthor/${safeTitle}_${book.id}"
        }
    }

    /**
     * Writes catalog metadata only when no librarian.json exists, so an existing file is never
     * overwritten. Audio files, chapters and duration start empty or zero. Failures are logged and
     * do not stop the download.
     */
    private fun writeInitialLibrarianJson(book: Book, bookDir: File) {
        try {
            val jsonFile = File(bookDir, "librarian.json")
            if (jsonFile.exists()) return

            val initialMetadata = LibrarianMetadata(
                bookId = book.id,
                title = book.title,
                author = book.author?.let { listOf(it) } ?: emptyList(),
                authorId = book.authorId,
                narrator = book.narrator?.let { listOf(it) } ?: emptyList(),
                seriesId = book.seriesId,
                description = book.description,
                rating = book.rating,
                publishedYear = book.publishedYear,
                coverUrl = book.coverUrl,
                localCoverPath = null,
                contentPath = bookDir.absolutePath,
                downloadedAt = PlatformTime.currentTimeMillis(),
                fileSize = book.fileSize,
                audioFiles = emptyList(),
                totalDurationMs = 0L,
                chapters = emptyList(),
                chaptersExtractedAt = 0L,
                progress = null,
                createdAt = PlatformTime.currentTimeMillis(),
                lastUpdatedAt = PlatformTime.currentTimeMillis(),
                lastScannedAt = 0L,
                apiId = book.apiId ?: book.id,
                backendId = book.backendId,
                sourceRemoteId = book.sourceRemoteId
            )
            val jsonContent = json.encodeToString(LibrarianMetadata.serializer(), initialMetadata)
            jsonFile.writeText(jsonContent)
            Napier.d("Created initial librarian.json for ${book.title}", tag = "DesktopDownloadManager")
        } catch (e: Exception) {
            Napier.e("Failed to create initial librarian.json for ${book.title}", e, "DesktopDownloadManager")
        }
    }

    /**
     * Returns null instead of throwing when validateManifestRelativePath rejects the name.
     */
    private fun restoredFile(bookDir: File, filename: String): File? =
        runCatching { File(bookDir, validateManifestRelativePath(filename)) }.getOrNull()

    /**
     * Replaces the characters < > : " / \ | ? * with '_', collapses whitespace runs to one space
     * and trims. For example, "  My  Book/Vol 1 " becomes "My Book_Vol 1".
     */
    internal fun sanitizeFileName(name: String): String {
        return name
            .replace(Regex("[<>:\"/\\\\|?*]"), "_")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /** Rebuilds a URL containing '#' with each filename path segment percent-encoded. */
    internal fun sanitizeDownloadRequestUrl(downloadUrl: String, filename: String): String {
        // A URL without '#' is returned unchanged.
        if (!downloadUrl.contains('#')) return downloadUrl
        val withoutFragment = downloadUrl.substringBefore('#')
        val query = withoutFragment.substringAfter('?', "")
        val basePath = withoutFragment.substringBefore('?')
        // The path ends with the filename, so the segments of its part before the '#' are dropped.
        val prefix = basePath.split('/').dropLast(filename.substringBefore('#').count { it == '/' } + 1).joinToString("/")
        // If nothing is left of the path after dropping, the original URL is returned.
        if (prefix.isEmpty()) return downloadUrl
        val encodedFilename = filename.split('/').joinToString("/") { it.encodeURLPathPart() }
        return buildString {
            append(prefix)
            append('/')
            append(encodedFilename)
            if (query.isNotEmpty()) {
                append('?')
                append(query)
            }
        }
    }

    /**
     * For example, "sha256:ABC1" becomes "abc1". A null or blank value gives null, which means no
     * verification.
     */
    internal fun normalizeSha256(checksum: String?): String? =
        checksum?.removePrefix("sha256:")?.lowercase()?.takeIf { it.isNotBlank() }

    /**
     * With no expected checksum, the existing file counts as a match. If the file cannot be
     * hashed, it does not match and is downloaded again.
     */
    private suspend fun existingFileMatchesChecksum(
        file: File,
        fileInfo: DownloadFileInfo,
        fullManifest: FullManifest
    ): Boolean {
        val expected = normalizeSha256(resolveChecksum(fileInfo, fullManifest)) ?: return true
        val actual = sha256Hex(file) ?: return false
        if (actual != expected) {
            Napier.w("Checksum mismatch for ${fileInfo.filename}: expected $expected, got $actual")
        }
        return actual == expected
    }

    /**
     * Uses the file's own checksum first, then the entry with the same filename in the full
     * manifest. It throws ChecksumUnavailableException, which is never retried, when the manifest
     * cannot be obtained.
     */
    private suspend fun resolveChecksum(fileInfo: DownloadFileInfo, fullManifest: FullManifest): String? {
        fileInfo.checksum?.let { return it }
        val manifest = fullManifest.get() ?: throw ChecksumUnavailableException(fileInfo.filename)
        return manifest.files.firstOrNull { it.filename == fileInfo.filename }?.checksum
    }

    /**
     * Returns 64 lowercase hex characters, matching normalizeSha256's output. Any read error gives
     * null.
     */
    internal fun sha256Hex(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The three IOException subclasses must come before the generic IOException branch, or they
     * would be judged by message text instead.
     */
    internal fun isRetryableDownloadFailure(e: Exception): Boolean {
        return when (e) {
            is ClosedByteChannelException -> true
            is SocketTimeoutException -> true
            is ConnectException -> true
            is ChecksumUnavailableException -> false
            is TransferRestartedException -> true
            is HttpStatusException -> isTransientHttpStatus(e.statusCode)
            is IOException -> {
                // A null message never matches, so such an IOException is not retried. A message
                // like "Connection reset by peer" is retried.
                val msg = e.message?.lowercase() ?: ""
                msg.contains("unexpected end of stream") ||
                    msg.contains("connection terminated") ||
                    msg.contains("incomplete transfer") ||
                    msg.contains("timeout") ||
                    msg.contains("connection") ||
                    msg.contains("stream") ||
                    msg.contains("reset")
            }
            else -> false
        }
    }

    /**
     * Uses binary units with one decimal. For example, 1,572,864 gives "1.5 MB" and 512 gives "512
     * B". String.format uses the default locale, so the decimal separator can be a comma.
     */
    internal fun formatBytes(bytes: Long): String {
        return when {
            bytes >= 1_073_741_824L -> String.format("%.1f GB", bytes / 1_073_741_824.0)
            bytes >= 1_048_576L -> String.format("%.1f MB", bytes / 1_048_576.0)
            bytes >= 1024L -> String.format("%.1f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    /**
     * Caught by name in the download job to show a translated message, and never retried.
     */
    class ChecksumUnavailableException(filename: String) :
        IOException("Verification data unavailable for $filename; please retry")

    /**
     * Full manifest for a book, resolved lazily from the prefetch. A failed prefetch is
     * replaced by one fresh fetch; a successful result is cached.
     */
    private inner class FullManifest(
        private val book: Book,
        private val prefetch: Deferred<DownloadManifestResponse>
    ) {
        /**
         * Serialises get(), so concurrent callers share one refetch instead of each starting their
         * own.
         */
        private val mutex = Mutex()
        private var resolved: DownloadManifestResponse? = null
        private var refetched = false

        /**
         * A cached result returns at once. After a failed prefetch it fetches once more. If that
         * also fails, this call and every later one return null without fetching again, since
         * awaiting a failed Deferred rethrows its error.
         */
        suspend fun get(): DownloadManifestResponse? = mutex.withLock {
            resolved?.let { return@withLock it }
            val manifest = fetchOrNull { prefetch.await() }
                ?: if (refetched) {
                    null
                } else {
                    refetched = true
                    fetchOrNull { resolveManifest(downloadManifestResolver, book) }
                }
            manifest?.also { resolved = it }
        }

        private suspend fun fetchOrNull(fetch: suspend () -> DownloadManifestResponse): DownloadManifestResponse? {
            return try {
                fetch()
            } catch (e: Exception) {
                // If the caller itself was cancelled, this rethrows, so cancellation is not
                // mistaken for a fetch failure.
                currentCoroutineContext().ensureActive()
                Napier.w("Full manifest fetch failed for '${book.title}': ${e.message}")
                null
            }
        }
    }

    /**
     * statusCode is kept so isTransientHttpStatus can decide whether the status is worth retrying.
     */
    class HttpStatusException(val statusCode: Int, description: String) :
        IOException("HTTP $statusCode: $description")

    /**
     * Signals a file that came out shorter than the manifest size. It is always treated as
     * retryable.
     */
    private class TransferRestartedException(message: String) : IOException(message)
}
