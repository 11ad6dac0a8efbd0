/*
 * Drives the book details screen. loadBook finds a book in the local database or the catalog cache
 * and enriches it with the remote catalog record, tags, non-audio files, a listened finish date
 * and a completion estimate, then publishes one BookDetailsUiState. The uiState flow is the shared
 * state: each action reads the current Success state and then either writes a new one or reloads.
 * The three remembered ids let retry and updateMatch repeat the last load. Goal creation reports
 * through two separate flows that are cleared with clearGoalCreationResult.
 */
package com.draroren.librarian.ui.screens.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.BookTagsResponseDto
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.debug.SensitiveDataRedactor
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.stats.averageMsByDayOfWeek
import com.draroren.librarian.domain.stats.estimateFinishDate
import com.draroren.librarian.domain.stats.getSessionsFromEvents
import com.draroren.librarian.domain.stats.hasEnoughHistoryForEstimate
import com.draroren.librarian.domain.stats.remainingTodayFraction
import com.draroren.librarian.ui.screens.statistics.latestListeningDateMs
import com.draroren.librarian.util.ApiException
import com.draroren.librarian.util.ErrorHandler
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

// System, group and user tags in that order, without case-insensitive duplicates.
fun BookTagsResponseDto.visibleBookTags(): List<String> {
    // The concatenation order decides which spelling survives, because distinctBy keeps the first
    // occurrence. For example, system ["Fantasy"] plus user ["fantasy", "Epic"] gives ["Fantasy",
    // "Epic"].
    return (system + groups.flatMap { it.tags } + user).distinctBy { it.lowercase() }
}

/**
 * Holds state for one book at a time. The nullable collaborators are optional, and each feature
 * that needs one does nothing when it is null: file listing, audio reordering, the completion
 * estimate and the listened finish date.
 */
class BookDetailsViewModel(
    internal val remoteBookRepository: BookRepository,
    internal val localBookRepository: com.draroren.librarian.domain.repository.BookRepository,
    private val settingsManager: SettingsManager,
    internal val bookApi: BookApi,
    private val fileOperations: com.draroren.librarian.domain.metadata.PlatformFileOperations? = null,
    private val metadataService: com.draroren.librarian.domain.metadata.MetadataService? = null,
    private val eventRepository: EventRepository? = null,
    private val dailyStatsRepository: DailyStatsRepository? = null,
) : ViewModel() {
    /**
     * Starts as Loading, and every loadBook call resets it to Loading before it resolves to
     * Success or Error. It is internal so the extension functions in the sibling files can write
     * it.
     */
    internal val _uiState = MutableStateFlow<BookDetailsUiState>(BookDetailsUiState.Loading)
    val uiState: StateFlow<BookDetailsUiState> = _uiState.asStateFlow()

    /**
     * Null means no goal request has finished since the last clear. True or false is the outcome
     * of the latest createBookCompletionGoal call.
     */
    internal val _goalCreationSucceeded = MutableStateFlow<Boolean?>(null)
    val goalCreationSucceeded: StateFlow<Boolean?> = _goalCreationSucceeded.asStateFlow()

    /**
     * Holds the failure message of the latest goal request. It is set back to null on success and
     * on clear.
     */
    internal val _goalCreationError = MutableStateFlow<String?>(null)
    val goalCreationError: StateFlow<String?> = _goalCreationError.asStateFlow()

    /**
     * These are the ids from the most recent loadBook call, kept so retry and updateMatch can
     * repeat it.
     */
    private var currentBookId: Int? = null
    private var currentApiId: Int? = null
    private var currentLocalId: Int? = null

    /**
     * A book may be known by its local row id, its catalog id, or both. The database lookup uses
     * localId ahead of bookId, and the remote fetch uses apiId or, failing that, the local book's
     * own apiId.
     */
    fun loadBook(bookId: Int? = null, apiId: Int? = null, localId: Int? = null) {
        // The ids are stored before the coroutine starts, so retry repeats this exact request even
        // when it ends in Error.
        currentBookId = bookId
        currentApiId = apiId
        currentLocalId = localId
        viewModelScope.launch {
            _uiState.value = BookDetailsUiState.Loading
            try {
                var localBook: Book? = null
                // For example, loadBook(bookId = 5, localId = 9) looks up row 9, and
                // loadBook(bookId = 5) looks up row 5.
                val idToSearch = localId ?: bookId
                if (idToSearch != null) {
                    localBook = localBookRepository.getBook(idToSearch).getOrNull()
                }

                // The cache is consulted only when no local row matched. Publishing the cached
                // book right away gives the screen content while the network call below is still
                // running.
                if (localBook == null && apiId != null) {
                    localBook = localBookRepository.getCachedCatalogBook(apiId)
                    if (localBook != null) {
                        _uiState.value = BookDetailsUiState.Success(
                            book = localBook,
                            audioFiles = localBook.audioFiles,
                            tags = localBook.userTags
                        )
                    }
                }

                // Remote enrichment has its own try, so a network failure only matters when there
                // is nothing local to show.
                try {
                    val targetApiId = apiId ?: localBook?.apiId
                    if (targetApiId != null) {
                        val remoteDto = remoteBookRepository.getBookById(targetApiId)
                        val remoteBook = remoteDto.toDomainModel()

                        // A visit with no local id is a catalog view, so the fresh remote copy
                        // replaces the cached catalog entry.
                        if (idToSearch == null) {
                            localBookRepository.cacheCatalogBook(remoteBook)
                        }

                        if (localBook != null) {
                            // Merge rule: most fields take the remote value and keep the local one
                            // when the remote value is null or empty. Queue, wishlist, read state,
                            // markedReadAt and recommendations always take the remote value, even
                            // when it is null or empty.
                            val updatedLocal = localBook.copy(
                                apiId = remoteBook.id,
                                rating = remoteBook.rating ?: localBook.rating,
                                authorId = remoteBook.authorId ?: localBook.authorId,
                                description = remoteBook.description ?: localBook.description,
                                genres = remoteBook.genres.ifEmpty { localBook.genres },
                                recommendations = remoteBook.recommendations,
                                seriesId = remoteBook.seriesId ?: localBook.seriesId,
                                isQueued = remoteBook.isQueued,
                                isWishlisted = remoteBook.isWishlisted,
                                isRead = remoteBook.isRead,
                                markedReadAt = remoteBook.markedReadAt,
                                finishedAt = remoteBook.finishedAt ?: localBook.finishedAt,
                                userTags = remoteBook.userTags.ifEmpty { localBook.userTags },
                                fileSize = remoteBook.fileSize ?: localBook.fileSize
                            )
                            // Of the merged fields, this method persists only the three id links,
                            // and only when one of them changed.
                            if (
                                updatedLocal.authorId != localBook.authorId ||
                                updatedLocal.seriesId != localBook.seriesId ||
                                updatedLocal.apiId != localBook.apiId
                            ) {
                                localBookRepository.updateApiIds(
                                    localBook.id,
                                    updatedLocal.apiId,
                                    updatedLocal.authorId,
                                    updatedLocal.seriesId
                                )
                            }
                            localBook = updatedLocal
                        } else {
                            // With no local copy, the remote book itself becomes the book shown.
                            localBook = remoteBook
                        }
                    }
                } catch (e: Exception) {
                    // Rethrowing hands the failure to the outer catch, which turns it into an
                    // Error state with a diagnostic string.
                    if (localBook == null) {
                        throw e
                    } else {
                        Napier.w("Failed to enrich book with remote data: ${e.message}")
                    }
                }
                
                // Reached when no lookup found a row and there was no catalog id to fetch, for
                // example after retry() with no prior load.
                if (localBook == null) {
                    val errorMessage = "Book not found"
                    _uiState.value = BookDetailsUiState.Error(errorMessage, "No local or remote book matched the requested ID.")
                    return@launch
                }

                // The tag lookup returns a Result, so a failure does not throw; getOrNull then
                // falls back to the book's own userTags.
                val tagsResult = bookApi.getBookTags(localBook.apiId, localBook.title, localBook.author)
                val tags = tagsResult.getOrNull()?.visibleBookTags() ?: localBook.userTags
                // An empty tag list never overwrites the book's tags, and an unchanged list skips
                // the copy.
                if (tags.isNotEmpty() && tags != localBook.userTags) {
                    localBook = localBook.copy(userTags = tags)
                }
                
                // List the non-audio files stored in the book's content folder
                val audioFiles = localBook.audioFiles
                // A book with no contentPath, or no bound file operations, gets an empty list.
                // Each file's category comes from its name's extension.
                val nonAudioFiles = localBook.contentPath?.let { path ->
                    fileOperations?.listNonAudioFilesRecursively(path)?.map { fileInfo ->
                        BookFile(
                            name = fileInfo.name,
                            path = fileInfo.path,
                            sizeBytes = fileInfo.sizeBytes,
                            category = fileInfo.name.toBookFileCategory()
                        )
                    }
                } ?: emptyList()

                // Fall back to the most recent listening date from daily stats
                // when the structured finishedAt field isn't set.
                val withFinishDate = withListenedFinishDate(localBook)
                val estimatedFinishDate = estimateBookFinishDate(localBook)
                // Audio files come from the merged book. The tags field receives the resolved list
                // even when that list was empty and so was not copied into the book.
                _uiState.value = BookDetailsUiState.Success(
                    book = withFinishDate,
                    audioFiles = audioFiles,
                    nonAudioFiles = nonAudioFiles,
                    estimatedFinishDate = estimatedFinishDate,
                    tags = tags
                )
            } catch (e: Exception) {
                // ErrorHandler supplies the user-facing message. The diagnostic string is logged
                // and kept alongside that message in the Error state.
                val errorMessage = ErrorHandler.handleError(e)
                val detail = e.toDiagnosticString()
                Napier.e("Book details request failed: $detail", e, tag = "BookDetailsViewModel")
                _uiState.value = BookDetailsUiState.Error(
                    errorMessage.message,
                    diagnostic = detail
                )
            }
        }
    }

    /**
     * Returns [book] with [com.draroren.librarian.domain.model.Book.finishedAt]
     * populated from [DailyStatsRepository.getDailyStatsForBook] when no
     * structured timestamp is set. No-op when [DailyStatsRepository] wasn't
     * bound or the book already has a structured `finishedAt`. Swallows any
     * `Throwable` so the finish-date enrichment never breaks the parent
     * [BookDetailsViewModel.loadBook] flow.
     */
    private suspend fun withListenedFinishDate(book: Book): Book {
        if (book.finishedAt != null) return book
        val repo = dailyStatsRepository ?: return book
        val days = try {
            repo.getDailyStatsForBook(book.id)
        } catch (e: Throwable) {
            return book
        }
        // Dates are grouped in the device's current time zone. A null result means there is no
        // listening day to use, and the book is returned unchanged.
        val latest = latestListeningDateMs(days, TimeZone.currentSystemDefault())
            ?: return book
        return book.copy(finishedAt = latest)
    }

    /**
     * API failures report the status code and at most the first 500 characters of the response
     * body. Other failures report the class name and message. Both texts pass through
     * SensitiveDataRedactor first.
     */
    private fun Exception.toDiagnosticString(): String {
        return if (this is ApiException) {
            "HTTP ${statusCode.value} ${statusCode.description}; response=${SensitiveDataRedactor.redactText(responseBody?.take(500).orEmpty())}"
        } else {
            "${this::class.simpleName}: ${SensitiveDataRedactor.redactText(message.orEmpty())}"
        }
    }

    /**
     * Repeats the last loadBook with the same ids. Before any load all three ids are null, so the
     * load ends in the not-found Error.
     */
    fun retry() {
        loadBook(currentBookId, currentApiId, currentLocalId)
    }

    /**
     * Estimates the calendar date by which the user will finish the book, based
     * on their listening pattern from locally-cached session events.
     *
     * Returns null when:
     * - no event repository is wired
     * - the book isn't downloaded or is already finished
     * - the book has no duration information
     * - the user doesn't have at least 14 days of local event data to
     *   average over
     */
    private suspend fun estimateBookFinishDate(book: Book): LocalDate? {
        val repo = eventRepository
        if (repo == null) {
            Napier.d(
                "Completion estimate for book ${book.id}: skipped, no EventRepository available",
                tag = "BookDetailsViewModel"
            )
            return null
        }
        if (!book.isDownloaded || book.isFinished || book.durationMs <= 0) {
            Napier.d(
                "Completion estimate for book ${book.id}: skipped, not eligible (isDownloaded=${book.isDownloaded}, isFinished=${book.isFinished}, durationMs=${book.durationMs})",
                tag = "BookDetailsViewModel"
            )
            return null
        }

        // One timestamp is read here and reused, so the history check, today's date and the
        // current hour all agree.
        val nowMs = PlatformTime.currentTimeMillis()
        val stats = repo.getEventStats()
        val earliestEventMs = stats.earliestEventMs
        if (!hasEnoughHistoryForEstimate(earliestEventMs, nowMs)) {
            // historyDays appears only in the log. It is elapsed milliseconds divided by
            // 86,400,000 with integer division, so 13.9 days logs as 13.
            Napier.d(
                "Completion estimate for book ${book.id}: skipped, not enough history (earliestEventMs=${earliestEventMs}, historyDays=${earliestEventMs?.let { (nowMs - it) / (1000 * 60 * 60 * 24) }}, required=14)",
                tag = "BookDetailsViewModel"
            )
            return null
        }

        val timeZone = TimeZone.currentSystemDefault()
        val nowDateTime = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone)
        val todayDate = nowDateTime.date

        // No cutoff — pull every cached session.
        val sessions = getSessionsFromEvents(repo, 0L, false)
        // Averages are keyed by weekday. A weekday without an entry shows as zero in the log
        // below.
        val averages = averageMsByDayOfWeek(sessions, todayDate, timeZone)

        val todayFraction = remainingTodayFraction(
            sessions,
            currentHour = nowDateTime.hour,
            timeZone = timeZone
        )

        // Clamped so a position past the stored duration gives 0 rather than a negative value. For
        // example, a duration of 36,000,000 ms with a position of 9,000,000 ms gives 27,000,000
        // ms, which is logged as 450m.
        val remainingMs = (book.durationMs - book.positionMs).coerceAtLeast(0L)
        val estimate = estimateFinishDate(
            remainingMs,
            averages,
            todayDate,
            todayFraction
        )
        // Lists every weekday in enum order with its average in whole minutes; this is used only
        // for the debug log.
        val averagesLog = DayOfWeek.entries.joinToString { day ->
            val msAvg = averages[day] ?: 0L
            "$day=${msAvg / 60_000}m"
        }
        Napier.d(
            "Completion estimate for book ${book.id}: sessions=${sessions.size}, remaining=${remainingMs / 60_000}m, todayRemainingFraction=$todayFraction, todayHour=${nowDateTime.hour}, averages=[$averagesLog], estimate=$estimate",
            tag = "BookDetailsViewModel"
        )
        return estimate
    }

    /**
     * Needs a loaded book with a contentPath; otherwise nothing happens. The state captured here
     * is the one copied after the write, so any state change made while the write runs is
     * replaced.
     */
    fun updateAudioFileOrder(reorderedFiles: List<AudioFileInfo>) {
        val currentState = _uiState.value
        if (currentState is BookDetailsUiState.Success) {
            val contentPath = currentState.book.contentPath ?: return
            viewModelScope.launch {
                // A null metadataService gives a null result, which skips both the update and the
                // error log.
                val result = metadataService?.updateAudioFileOrder(contentPath, reorderedFiles)
                if (result?.isSuccess == true) {
                    // The library and the player read the files from the book's row, so it takes
                    // the new order as well.
                    val reordered = currentState.book.copy(audioFiles = reorderedFiles)
                    localBookRepository.updateFromServer(reordered)
                    _uiState.value = currentState.copy(book = reordered, audioFiles = reorderedFiles)
                }
                // On failure the database and screen state stay as they were, and only a log entry
                // is written.
                result?.exceptionOrNull()?.let {
                    Napier.e("Failed to update audio file order", it)
                }
            }
        }
    }

    /**
     * Searches the remote book repository for [query]. Returns an empty list
     * on failure.
     */
    suspend fun searchRemoteBooks(query: String): List<Book> {
        // Only the first page of ten results is fetched. Exceptions are logged and become an empty
        // list, so callers cannot tell a failure from no matches.
        return try {
            val response = remoteBookRepository.searchBooks(
                SearchRequest(query, page = 1, perPage = 10)
            )
            response.allBooks.map { it.toDomainModel() }
        } catch (e: Exception) {
            Napier.e("Remote search failed in details: ${e.message}")
            emptyList()
        }
    }

    /**
     * Links or dismisses the current book's local-to-catalog match.
     *
     * @param apiId  When non-null, sets the match to this catalog ID.
     * @param isDismissed When true, marks the match as dismissed.
     */
    fun updateMatch(apiId: Int?, isDismissed: Boolean) {
        // Prefers the local id, and ignores the call when neither id is known.
        val bookId = currentLocalId ?: currentBookId ?: return
        viewModelScope.launch {
            // The reload starts only after the database write finishes. It passes the same id as
            // both bookId and localId along with the chosen apiId, which may be null when
            // dismissing.
            localBookRepository.updateMatch(bookId, apiId, isDismissed)
            // Reload so the UI shows the updated match and tags.
            loadBook(bookId, apiId, bookId)
        }
    }

    /**
     * Does nothing unless a book is loaded. The captured book and state are handed to the suspend
     * updateTags overload.
     */
    fun updateTags(tags: List<String>, scope: String = "user", groupId: Int? = null) {
        val currentState = _uiState.value
        if (currentState is BookDetailsUiState.Success) {
            val book = currentState.book
            viewModelScope.launch {
                updateTags(scope, book, tags, currentState, groupId)
            }
        }
    }

    /**
     * The new read state is the inverse of what the screen currently shows, and it is computed
     * before the coroutine starts.
     */
    fun toggleRead() {
        val currentState = _uiState.value
        if (currentState is BookDetailsUiState.Success) {
            val book = currentState.book
            val newReadState = !book.isRead
            viewModelScope.launch {
                toggleRead(book, newReadState, currentState)
            }
        }
    }

    /**
     * Saves field-level edits to the local database only and reloads the
     * book on success.
     */
    suspend fun saveLocalEdits(updatedBook: Book): Result<Unit> {
        // The reload runs only after a successful write. It uses updatedBook.id as both bookId and
        // localId, so the database copy is read back.
        val result = localBookRepository.updateBookLocally(updatedBook)
        if (result.isSuccess) {
            // loadBook only launches a coroutine, so this returns the result before the reload
            // finishes.
            loadBook(updatedBook.id, updatedBook.apiId, updatedBook.id)
        }
        return result
    }

    /**
     * Creates a completion goal for [book] with [remainingMs] to read,
     * ending on [endDate].
     */
    fun createBookCompletionGoal(book: Book, remainingMs: Long, endDate: LocalDate) {
        // Fire-and-forget: the outcome arrives through goalCreationSucceeded and
        // goalCreationError. The helper takes remainingMs before book.
        viewModelScope.launch {
            createBookCompletionGoal(remainingMs, book, endDate)
        }
    }

    /** Clears the transient goal creation result. */
    fun clearGoalCreationResult() {
        _goalCreationError.value = null
        _goalCreationSucceeded.value = null
    }
}
