/*
 * Implements BookDatabase on top of a SQLDelight LibrarianDatabase, turning generated row types
 * into domain Book objects and writing domain values back as SQLite columns. Every suspend method
 * moves its query onto Dispatchers.Default with withContext, and the observe* methods return Flows
 * that re-run their query whenever SQLDelight reports a change to the tables it reads. List and
 * object fields (chapters, bookmarks, notes, tags, history, audio files, equalizer) are kept as
 * JSON text columns. The decode helpers turn blank, "[]" or unreadable text into an empty list or
 * null instead of throwing. Beyond books, the class keeps listening sessions, a timestamped
 * browse-catalog cache, progress and export flags, key/value preferences and a transactional merge
 * of several books into one.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.data.database

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.GenreDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.db.SelectAllBooks
import com.draroren.librarian.db.SelectDownloadedBooks
import com.draroren.librarian.db.SelectLibraryBooks
import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.BookmarkInfo
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.model.CharacterInfo
import com.draroren.librarian.domain.model.FinishedBookKeys
import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.model.NoteInfo
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@OptIn(ExperimentalTime::class)

/** Key under which the daily stats watermark (milliseconds) is stored. */
private const val DAILY_STATS_WATERMARK_KEY = "daily_stats_watermark_ms"

class BookDatabaseImpl(
    internal val database: LibrarianDatabase,
    internal val json: Json = Json { ignoreUnknownKeys = true }
) : BookDatabase {

    // Serializers for complex types
    private val chapterListSerializer = ListSerializer(ChapterInfo.serializer())
    // These serializers are built once per instance and shared by the decode helpers,
    // encodeCappedHistory and mergeBooksInto.
    private val bookmarkListSerializer = ListSerializer(BookmarkInfo.serializer())
    private val noteListSerializer = ListSerializer(NoteInfo.serializer())
    private val characterListSerializer = ListSerializer(CharacterInfo.serializer())
    private val historyListSerializer = ListSerializer(HistoryEventInfo.serializer())
    private val audioFileListSerializer = ListSerializer(AudioFileInfo.serializer())
    private val stringListSerializer = ListSerializer(String.serializer())

    override suspend fun getAllBooks(): List<Book> = withContext(Dispatchers.Default) {
        database.bookQueries.selectAllBooks().executeAsList().map { it.toDomain() }
    }

    // SQLite integer columns come back as Long, so the Int id is widened before binding. Returns
    // null when no row matches.
    override suspend fun getBookById(id: Int): Book? = withContext(Dispatchers.Default) {
        database.bookQueries.selectBookById(id.toLong()).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun getBookByPath(path: String): Book? = withContext(Dispatchers.Default) {
        database.bookQueries.selectBookByContentPath(path).executeAsOneOrNull()?.toDomain()
    }

    // Ids are widened to Long for the query's list parameter. Ids with no matching row add
    // nothing, so the result can be shorter than the input.
    override suspend fun getBooksByIds(ids: List<Int>): List<Book> = withContext(Dispatchers.Default) {
        database.bookQueries.selectBooksByIds(ids.map { it.toLong() }).executeAsList().map { it.toDomain() }
    }

    override suspend fun getLocalBooks(): List<Book> = withContext(Dispatchers.Default) {
        database.bookQueries.selectDownloadedBooks().executeAsList()
            .map { it.toDomain() }
    }

    override suspend fun getDownloadedContentPaths(): List<String> =
        withContext(Dispatchers.Default) {
            // The column is nullable, so filterNotNull keeps only rows that actually carry a
            // content path.
            database.bookQueries.selectDownloadedContentPaths().executeAsList().filterNotNull()
        }

    override suspend fun getRecentBooks(limit: Int): List<Book> = withContext(Dispatchers.Default) {
        database.bookQueries.selectRecentBooks(limit.toLong()).executeAsList().map { it.toDomain() }
    }

    override suspend fun searchBooks(query: String): List<Book> = withContext(Dispatchers.Default) {
        // The same user text is bound to the title, author and series parameters, so one search
        // string is checked against all three. Any wildcard or case handling is done in the SQL.
        database.bookQueries.searchBooks(
            title = query,
            author = query,
            series = query
        ).executeAsList().map { it.toDomain() }
    }

    override suspend fun upsert(book: Book) = withContext(Dispatchers.Default) {
        // The upsert logic lives in BookDatabaseImplUpsert, which is given this instance to reach
        // its database, json and helpers. It still runs on Dispatchers.Default.
        BookDatabaseImplUpsert(book, this@BookDatabaseImpl).execute()
    }

    override suspend fun updateApiIds(
        bookId: Int,
        apiId: Int?,
        authorId: Int?,
        seriesId: Int?
    ): Unit = withContext(Dispatchers.Default) {
        // Nullable ids go through ?.toLong, so a null argument writes NULL to that column rather
        // than a zero.
        database.bookQueries.updateBookApiIds(
            api_id = apiId?.toLong(),
            author_id = authorId?.toLong(),
            series_id = seriesId?.toLong(),
            id = bookId.toLong()
        )
    }

    override suspend fun delete(bookId: Int): Unit = withContext(Dispatchers.Default) {
        database.bookQueries.deleteBook(bookId.toLong())
    }

    // Re-emits on every change to the queried rows and reduces them to two lookup sets. For
    // example, rows (id 1, api 10) and (id 2, api null) give localIds {1, 2} and apiIds {10},
    // because rows without an api_id are left out of the second set.
    override fun observeFinishedBookKeys(): Flow<FinishedBookKeys> {
        return database.bookQueries.selectFinishedBookKeys()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                FinishedBookKeys(
                    localIds = rows.mapTo(HashSet()) { it.id.toInt() },
                    apiIds = rows.mapNotNullTo(HashSet()) { it.api_id?.toInt() },
                )
            }
            .flowOn(Dispatchers.Default)
    }

    // mapToList runs the query on Default, and flowOn moves the row-to-Book mapping onto Default
    // as well, keeping JSON decoding off the collector's thread.
    override fun observeBooks(): Flow<List<Book>> {
        return database.bookQueries.selectAllBooks()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toDomain() } }
            .flowOn(Dispatchers.Default)
    }

    override fun observeLibraryBooks(
        filter: String,
        sort: String,
        sortDirection: String,
        searchQuery: String,
        limit: Int,
        offset: Int
    ): Flow<List<Book>> {
        // The filter string picks one of five modes. "Reading", "Finished" and "Not Started" each
        // set their own flag. "Tag: X" leaves every flag false and sets tag to X. Any other value,
        // such as "All" or a list name, sets isCustom. The names are compared exactly, including
        // case.
        val isCustom = filter !in setOf("Reading", "Finished", "Not Started") && !filter.startsWith("Tag: ")
        val isReading = filter == "Reading"
        val isFinished = filter == "Finished"
        val isNotStarted = filter == "Not Started"
        // removePrefix returns the string unchanged when the prefix is absent, so the takeIf check
        // turns that case into "". For example, "Reading" gives "", while "Tag: Sci-fi" gives
        // "Sci-fi".
        val tag = filter.removePrefix("Tag: ").takeIf { it != filter } ?: ""
        
        // sort and sortDirection are passed through as strings, and the SQL decides how they order
        // rows. limit and offset page the result, so each page is its own Flow.
        return database.bookQueries.selectLibraryBooks(
            query = searchQuery,
            isCustom = isCustom,
            isReading = isReading,
            isFinished = isFinished,
            isNotStarted = isNotStarted,
            tag = tag,
            sort = sort,
            sortDirection = sortDirection,
            limit = limit.toLong(),
            offset = offset.toLong()
        )
        .asFlow()
        .mapToList(Dispatchers.Default)
        .map { rows -> rows.map { it.toDomain() } }
        .flowOn(Dispatchers.Default)
    }

    // Emits null while the row is absent, including after the book is deleted, rather than ending
    // the flow.
    override fun observeBook(id: Int): Flow<Book?> {
        return database.bookQueries.selectBookById(id.toLong())
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)
            .map { it?.toDomain() }
            .flowOn(Dispatchers.Default)
    }

    // Reads every row, then deletes them one id at a time. There is no surrounding transaction, so
    // each deleteBook runs and notifies observers on its own. Any cleanup of related rows depends
    // on deleteBook's SQL.
    override suspend fun clearAll() = withContext(Dispatchers.Default) {
        database.bookQueries.selectAllBooks().executeAsList().forEach {
            database.bookQueries.deleteBook(it.id)
        }
    }

    // --- Listening Sessions ---

    override suspend fun saveListeningSession(
        bookId: Int,
        startTime: Long,
        endTime: Long,
        playbackSpeed: Float,
        actualDuration: Long,
        adjustedDuration: Long,
        bookTitle: String?,
        bookAuthor: String?
    ): Unit = withContext(Dispatchers.Default) {
        // Arguments are positional and must follow insertListeningSession's parameter order. The
        // speed is widened from Float to the Double that SQLite REAL columns use.
        database.bookQueries.insertListeningSession(
            bookId.toLong(),
            startTime,
            endTime,
            playbackSpeed.toDouble(),
            actualDuration,
            adjustedDuration,
            bookTitle,
            bookAuthor
        )
    }

    // executeAsOne expects the aggregate query to return exactly one row. The day boundary is
    // worked out inside the SQL, not here.
    override suspend fun getTodayListeningTime(): Long = withContext(Dispatchers.Default) {
        database.bookQueries.selectTodayListeningTime().executeAsOne()
    }

    // Same single-row aggregate as the daily total, with the month boundary also decided in the
    // SQL.
    override suspend fun getThisMonthListeningTime(): Long = withContext(Dispatchers.Default) {
        database.bookQueries.selectThisMonthListeningTime().executeAsOne()
    }

    override suspend fun getRecentListeningSessions(limit: Int): List<ListeningSession> =
        withContext(Dispatchers.Default) {
            // The row's title and author columns fill bookTitle and bookAuthor, and ids and speed
            // are narrowed back to Int and Float.
            database.bookQueries.selectRecentListeningSessions(limit.toLong())
                .executeAsList()
                .map { row ->
                    ListeningSession(
                        id = row.id.toInt(),
                        bookId = row.book_id.toInt(),
                        startTime = row.start_time,
                        endTime = row.end_time,
                        playbackSpeed = row.playback_speed.toFloat(),
                        actualDuration = row.actual_duration,
                        adjustedDuration = row.adjusted_duration,
                        bookTitle = row.title,
                        bookAuthor = row.author
                    )
                }
        }

    // JSON encoding helpers

    // A null list stays null; an empty decoded list reads back as null.
    internal fun encodeCombinedFromDirs(dirs: List<String>?): String? =
        dirs?.let { json.encodeToString(stringListSerializer, it) }

    // Any blank, "[]" or unreadable text ends up as null. For example, "[\"a\",\"b\"]" gives [a,
    // b] while "[]" gives null, so combinedFromDirs is always either null or non-empty.
    private fun decodeCombinedFromDirs(jsonStr: String?): List<String>? =
        jsonStr?.let { decodeStringList(it) }?.takeIf { it.isNotEmpty() }

    // Null, blank and "[]" return early without parsing, and malformed JSON is swallowed into an
    // empty list. This keeps a damaged genres, tags or cache column from failing the whole row
    // mapping.
    internal fun decodeStringList(jsonStr: String?): List<String> {
        if (jsonStr.isNullOrBlank() || jsonStr == "[]") return emptyList()
        return try { json.decodeFromString(stringListSerializer, jsonStr) } catch (e: Exception) { emptyList() }
    }

    // Uses the same lenient pattern as decodeStringList: absent, empty or unparseable chapter JSON
    // reads back as an empty list.
    private fun decodeChapters(jsonStr: String?): List<ChapterInfo> {
        if (jsonStr.isNullOrBlank() || jsonStr == "[]") return emptyList()
        return try { json.decodeFromString(chapterListSerializer, jsonStr) } catch (e: Exception) { emptyList() }
    }

    private fun decodeBookmarks(jsonStr: String?): List<BookmarkInfo> {
        if (jsonStr.isNullOrBlank() || jsonStr == "[]") return emptyList()
        return try { json.decodeFromString(bookmarkListSerializer, jsonStr) } catch (e: Exception) { emptyList() }
    }

    private fun decodeNotes(jsonStr: String?): List<NoteInfo> {
        if (jsonStr.isNullOrBlank() || jsonStr == "[]") return emptyList()
        return try { json.decodeFromString(noteListSerializer, jsonStr) } catch (e: Exception) { emptyList() }
    }

    private fun decodeCharacters(jsonStr: String?): List<CharacterInfo> {
        if (jsonStr.isNullOrBlank() || jsonStr == "[]") return emptyList()
        return try { json.decodeFromString(characterListSerializer, jsonStr) } catch (e: Exception) { emptyList() }
    }

    // Keeps only the most recent 1000 events; an empty history is stored as null.
    internal fun encodeCappedHistory(list: List<HistoryEventInfo>): String? {
        // An empty history is written as NULL rather than "[]", and decodeHistory turns NULL back
        // into an empty list.
        if (list.isEmpty()) return null
        // Sorting happens only past the cap. With 1200 events, they are sorted oldest first and
        // takeLast keeps the newest 1000, dropping the oldest 200. A list of up to 1000 is stored
        // in the order it was given.
        val capped = if (list.size > 1000) {
            list.sortedBy { it.timestamp }
                .takeLast(1000)
        } else {
            list
        }
        return json.encodeToString(historyListSerializer, capped)
    }

    private fun decodeHistory(jsonStr: String?): List<HistoryEventInfo> {
        if (jsonStr.isNullOrBlank() || jsonStr == "[]") return emptyList()
        return try { json.decodeFromString(historyListSerializer, jsonStr) } catch (e: Exception) { emptyList() }
    }

    private fun decodeAudioFiles(jsonStr: String?): List<AudioFileInfo> {
        if (jsonStr.isNullOrBlank() || jsonStr == "[]") return emptyList()
        return try { json.decodeFromString(audioFileListSerializer, jsonStr) } catch (e: Exception) { emptyList() }
    }

    // This decodes a single object, not a list, so there is no "[]" shortcut. Missing or
    // unreadable settings give null, not a default EqualizerSettings.
    private fun decodeEqualizer(jsonStr: String?): EqualizerSettings? {
        if (jsonStr.isNullOrBlank()) return null
        return try {
            json.decodeFromString(EqualizerSettings.serializer(), jsonStr)
        } catch (e: Exception) {
            null
        }
    }

    // valueOf matches enum names exactly and case-sensitively. An unknown or empty status string
    // falls back to NotStarted instead of throwing.
    private fun decodeBookStatus(status: String): BookStatus {
        return try {
            BookStatus.valueOf(status)
        } catch (e: Exception) {
            BookStatus.NotStarted
        }
    }

    // Maps a full table row to Book. 0/1 integer flags become Booleans through == 1L, so any value
    // other than 1 reads as false. A voice_boost of 0 becomes null. Long columns are narrowed with
    // toInt. The three projection mappers below have the same body, so a column change must be
    // made in all four.
    internal fun com.draroren.librarian.db.Book.toDomain(): Book {
        return Book(
            id = id.toInt(),
            title = title,
            author = author,
            authorId = author_id?.toInt(),
            narrator = narrator,
            series = series,
            seriesId = series_id?.toInt(),
            seriesNumber = series_number,
            genres = decodeStringList(genres),
            description = description,
            duration = duration?.toInt(),
            rating = rating?.toFloat(),
            publishedYear = published_year?.toInt(),
            coverUrl = cover_url,
            downloadUrl = download_url,
            fileSize = file_size,
            dateAdded = date_added,
            isDownloaded = is_downloaded == 1L,
            contentPath = content_path,
            localCoverPath = local_cover_path,
            positionMs = position_ms,
            durationMs = duration_ms,
            isFinished = is_finished == 1L,
            currentChapterIndex = current_chapter_index?.toInt(),
            playbackSpeed = playback_speed?.toFloat(),
            equalizerSettings = decodeEqualizer(equalizer_settings_json),
            voiceBoost = voice_boost?.takeIf { it != 0L }?.toInt(),
            chapters = decodeChapters(chapters_json),
            chaptersExtractedAt = chapters_extracted_at,
            bookmarks = decodeBookmarks(bookmarks_json),
            notes = decodeNotes(notes_json),
            characters = decodeCharacters(characters_json),
            listeningHistory = decodeHistory(listening_history_json),
            lastPlayedAt = last_played_at,
            audioFiles = decodeAudioFiles(audio_files_json),
            status = decodeBookStatus(status),
            createdAt = created_at,
            lastUpdatedAt = updated_at,
            lastScannedAt = last_scanned_at,
            downloadedAt = downloaded_at,
            lastIntegrityCheckAt = last_integrity_check_at,
            isQueued = is_queued == 1L,
            isWishlisted = is_wishlisted == 1L,
            queuePosition = queue_position?.toInt(),
            isRead = is_read == 1L,
            userTags = decodeStringList(user_tags),
            apiId = api_id?.toInt(),
            isMatchDismissed = is_match_dismissed == 1L,
            backendId = backend_id,
            sourceRemoteId = source_remote_id,
            combinedFromDirs = decodeCombinedFromDirs(combined_from_dirs_json),
            splitFromDir = split_from_dir
        )
    }

    // Same mapping as the table-row version, for the row type produced by selectAllBooks.
    internal fun SelectAllBooks.toDomain(): Book {
        return Book(
            id = id.toInt(),
            title = title,
            author = author,
            authorId = author_id?.toInt(),
            narrator = narrator,
            series = series,
            seriesId = series_id?.toInt(),
            seriesNumber = series_number,
            genres = decodeStringList(genres),
            description = description,
            duration = duration?.toInt(),
            rating = rating?.toFloat(),
            publishedYear = published_year?.toInt(),
            coverUrl = cover_url,
            downloadUrl = download_url,
            fileSize = file_size,
            dateAdded = date_added,
            isDownloaded = is_downloaded == 1L,
            contentPath = content_path,
            localCoverPath = local_cover_path,
            positionMs = position_ms,
            durationMs = duration_ms,
            isFinished = is_finished == 1L,
            currentChapterIndex = current_chapter_index?.toInt(),
            playbackSpeed = playback_speed?.toFloat(),
            equalizerSettings = decodeEqualizer(equalizer_settings_json),
            voiceBoost = voice_boost?.takeIf { it != 0L }?.toInt(),
            chapters = decodeChapters(chapters_json),
            chaptersExtractedAt = chapters_extracted_at,
            bookmarks = decodeBookmarks(bookmarks_json),
            notes = decodeNotes(notes_json),
            characters = decodeCharacters(characters_json),
            listeningHistory = decodeHistory(listening_history_json),
            lastPlayedAt = last_played_at,
            audioFiles = decodeAudioFiles(audio_files_json),
            status = decodeBookStatus(status),
            createdAt = created_at,
            lastUpdatedAt = updated_at,
            lastScannedAt = last_scanned_at,
            downloadedAt = downloaded_at,
            lastIntegrityCheckAt = last_integrity_check_at,
            isQueued = is_queued == 1L,
            isWishlisted = is_wishlisted == 1L,
            queuePosition = queue_position?.toInt(),
            isRead = is_read == 1L,
            userTags = decodeStringList(user_tags),
            apiId = api_id?.toInt(),
            isMatchDismissed = is_match_dismissed == 1L,
            backendId = backend_id,
            sourceRemoteId = source_remote_id,
            combinedFromDirs = decodeCombinedFromDirs(combined_from_dirs_json),
            splitFromDir = split_from_dir
        )
    }

    // Same mapping again, for the row type produced by selectLibraryBooks.
    internal fun SelectLibraryBooks.toDomain(): Book {
        return Book(
            id = id.toInt(),
            title = title,
            author = author,
            authorId = author_id?.toInt(),
            narrator = narrator,
            series = series,
            seriesId = series_id?.toInt(),
            seriesNumber = series_number,
            genres = decodeStringList(genres),
            description = description,
            duration = duration?.toInt(),
            rating = rating?.toFloat(),
            publishedYear = published_year?.toInt(),
            coverUrl = cover_url,
            downloadUrl = download_url,
            fileSize = file_size,
            dateAdded = date_added,
            isDownloaded = is_downloaded == 1L,
            contentPath = content_path,
            localCoverPath = local_cover_path,
            positionMs = position_ms,
            durationMs = duration_ms,
            isFinished = is_finished == 1L,
            currentChapterIndex = current_chapter_index?.toInt(),
            playbackSpeed = playback_speed?.toFloat(),
            equalizerSettings = decodeEqualizer(equalizer_settings_json),
            voiceBoost = voice_boost?.takeIf { it != 0L }?.toInt(),
            chapters = decodeChapters(chapters_json),
            chaptersExtractedAt = chapters_extracted_at,
            bookmarks = decodeBookmarks(bookmarks_json),
            notes = decodeNotes(notes_json),
            characters = decodeCharacters(characters_json),
            listeningHistory = decodeHistory(listening_history_json),
            lastPlayedAt = last_played_at,
            audioFiles = decodeAudioFiles(audio_files_json),
            status = decodeBookStatus(status),
            createdAt = created_at,
            lastUpdatedAt = updated_at,
            lastScannedAt = last_scanned_at,
            downloadedAt = downloaded_at,
            lastIntegrityCheckAt = last_integrity_check_at,
            isQueued = is_queued == 1L,
            isWishlisted = is_wishlisted == 1L,
            queuePosition = queue_position?.toInt(),
            isRead = is_read == 1L,
            userTags = decodeStringList(user_tags),
            apiId = api_id?.toInt(),
            isMatchDismissed = is_match_dismissed == 1L,
            backendId = backend_id,
            sourceRemoteId = source_remote_id,
            combinedFromDirs = decodeCombinedFromDirs(combined_from_dirs_json),
            splitFromDir = split_from_dir
        )
    }

    // Same mapping again, for the row type produced by selectDownloadedBooks.
    internal fun SelectDownloadedBooks.toDomain(): Book {
        return Book(
            id = id.toInt(),
            title = title,
            author = author,
            authorId = author_id?.toInt(),
            narrator = narrator,
            series = series,
            seriesId = series_id?.toInt(),
            seriesNumber = series_number,
            genres = decodeStringList(genres),
            description = description,
            duration = duration?.toInt(),
            rating = rating?.toFloat(),
            publishedYear = published_year?.toInt(),
            coverUrl = cover_url,
            downloadUrl = download_url,
            fileSize = file_size,
            dateAdded = date_added,
            isDownloaded = is_downloaded == 1L,
            contentPath = content_path,
            localCoverPath = local_cover_path,
            positionMs = position_ms,
            durationMs = duration_ms,
            isFinished = is_finished == 1L,
            currentChapterIndex = current_chapter_index?.toInt(),
            playbackSpeed = playback_speed?.toFloat(),
            equalizerSettings = decodeEqualizer(equalizer_settings_json),
            voiceBoost = voice_boost?.takeIf { it != 0L }?.toInt(),
            chapters = decodeChapters(chapters_json),
            chaptersExtractedAt = chapters_extracted_at,
            bookmarks = decodeBookmarks(bookmarks_json),
            notes = decodeNotes(notes_json),
            characters = decodeCharacters(characters_json),
            listeningHistory = decodeHistory(listening_history_json),
            lastPlayedAt = last_played_at,
            audioFiles = decodeAudioFiles(audio_files_json),
            status = decodeBookStatus(status),
            createdAt = created_at,
            lastUpdatedAt = updated_at,
            lastScannedAt = last_scanned_at,
            downloadedAt = downloaded_at,
            lastIntegrityCheckAt = last_integrity_check_at,
            isQueued = is_queued == 1L,
            isWishlisted = is_wishlisted == 1L,
            queuePosition = queue_position?.toInt(),
            isRead = is_read == 1L,
            userTags = decodeStringList(user_tags),
            apiId = api_id?.toInt(),
            isMatchDismissed = is_match_dismissed == 1L,
            backendId = backend_id,
            sourceRemoteId = source_remote_id,
            combinedFromDirs = decodeCombinedFromDirs(combined_from_dirs_json),
            splitFromDir = split_from_dir
        )
    }

    // --- Browse Catalog Caching ---

    companion object {
        /**
         * These strings are the cacheType keys passed to the sync-timestamp and staleness methods.
         */
        const val CACHE_TYPE_AUTHORS = "authors"
        const val CACHE_TYPE_SERIES = "series"
        const val CACHE_TYPE_GENRES = "genres"
        /**
         * Stored as the expiration with every updateLastSyncTimestamp call: 3,600,000 ms = 60 × 60
         * × 1000.
         */
        const val DEFAULT_CACHE_EXPIRATION_MS = 3_600_000L // 1 hour
    }

    // genres_json goes through the lenient string-list decoder, and the favorite flag is read as
    // 1L.
    override suspend fun getCachedAuthors(): List<AuthorDto> = withContext(Dispatchers.Default) {
        database.browseQueries.selectAllAuthors().executeAsList().map { row ->
            AuthorDto(
                id = row.id.toInt(),
                name = row.name,
                biography = row.biography,
                bookCount = row.book_count?.toInt(),
                bookCountInGenre = row.book_count_in_genre?.toInt(),
                imageUrl = row.image_url,
                genres = decodeStringList(row.genres_json),
                isFavorite = row.is_favorite == 1L,
            )
        }
    }

    // One timestamp is taken for the whole batch, so all rows share cached_at and updated_at. The
    // transaction groups all inserts into one commit. A null bookCount is stored as 0 and reads
    // back as 0, while a null bookCountInGenre stays null. Null genres are stored as "[]" and read
    // back as an empty list.
    override suspend fun cacheAuthors(authors: List<AuthorDto>) = withContext(Dispatchers.Default) {
        val now = Clock.System.now().toEpochMilliseconds()
        database.transaction {
            authors.forEach { author ->
                database.browseQueries.insertAuthor(
                    id = author.id.toLong(),
                    name = author.name,
                    biography = author.biography,
                    book_count = author.bookCount?.toLong() ?: 0L,
                    book_count_in_genre = author.bookCountInGenre?.toLong(),
                    image_url = author.imageUrl,
                    genres_json = json.encodeToString(stringListSerializer, author.genres ?: emptyList()),
                    is_favorite = if (author.isFavorite) 1L else 0L,
                    cached_at = now,
                    updated_at = now
                )
            }
        }
    }

    // The COUNT result arrives as Long and is narrowed to Int.
    override suspend fun getAuthorsCacheCount(): Int = withContext(Dispatchers.Default) {
        database.browseQueries.selectAuthorsCount().executeAsOne().toInt()
    }

    override suspend fun clearAuthorCache(): Unit = withContext(Dispatchers.Default) {
        database.browseQueries.clearAuthors()
    }

    // authors_json and cover_urls_json are decoded leniently, so damaged JSON gives empty lists.
    override suspend fun getCachedSeries(): List<SeriesDto> = withContext(Dispatchers.Default) {
        database.browseQueries.selectAllSeries().executeAsList().map { row ->
            SeriesDto(
                id = row.id.toInt(),
                name = row.name,
                bookCount = row.book_count.toInt(),
                bookCountByAuthor = row.book_count_by_author.toInt(),
                authors = decodeStringList(row.authors_json),
                isFavorite = row.is_favorite == 1L,
                coverUrls = decodeStringList(row.cover_urls_json)
            )
        }
    }

    // Follows the same batch pattern as cacheAuthors: one shared timestamp, one transaction, and
    // lists always encoded, even when empty.
    override suspend fun cacheSeries(series: List<SeriesDto>) = withContext(Dispatchers.Default) {
        val now = Clock.System.now().toEpochMilliseconds()
        database.transaction {
            series.forEach { s ->
                database.browseQueries.insertSeries(
                    id = s.id.toLong(),
                    name = s.name,
                    book_count = s.bookCount.toLong(),
                    book_count_by_author = s.bookCountByAuthor.toLong(),
                    authors_json = json.encodeToString(stringListSerializer, s.authors),
                    is_favorite = if (s.isFavorite) 1L else 0L,
                    cached_at = now,
                    updated_at = now,
                    cover_urls_json = json.encodeToString(stringListSerializer, s.coverUrls)
                )
            }
        }
    }

    override suspend fun getSeriesCacheCount(): Int = withContext(Dispatchers.Default) {
        database.browseQueries.selectSeriesCount().executeAsOne().toInt()
    }

    override suspend fun clearSeriesCache(): Unit = withContext(Dispatchers.Default) {
        database.browseQueries.clearSeries()
    }

    override suspend fun getCachedGenres(): List<GenreDto> = withContext(Dispatchers.Default) {
        database.browseQueries.selectAllGenres().executeAsList().map { row ->
            GenreDto(
                id = row.id.toInt(),
                name = row.name,
                description = row.description,
                bookCount = row.book_count?.toInt(),
                iconUrl = row.icon_url
            )
        }
    }

    // The id is evaluated before the insert runs, so a genre with a null id hits return@forEach
    // and is skipped. For example, [id null, id 5] stores only genre 5.
    override suspend fun cacheGenres(genres: List<GenreDto>) = withContext(Dispatchers.Default) {
        val now = Clock.System.now().toEpochMilliseconds()
        database.transaction {
            genres.forEach { g ->
                database.browseQueries.insertGenre(
                    id = g.id?.toLong() ?: return@forEach,
                    name = g.name,
                    description = g.description,
                    book_count = g.bookCount?.toLong(),
                    icon_url = g.iconUrl,
                    cached_at = now,
                    updated_at = now
                )
            }
        }
    }

    override suspend fun getGenresCacheCount(): Int = withContext(Dispatchers.Default) {
        database.browseQueries.selectGenresCount().executeAsOne().toInt()
    }

    override suspend fun clearGenreCache(): Unit = withContext(Dispatchers.Default) {
        database.browseQueries.clearGenres()
    }

    // The whole Book is stored as one JSON blob keyed by its id, cut off from the books table and
    // its columns.
    override suspend fun cacheCatalogBook(book: Book): Unit = withContext(Dispatchers.Default) {
        val now = Clock.System.now().toEpochMilliseconds()
        database.browseQueries.insertCachedBook(
            id = book.id.toLong(),
            book_json = json.encodeToString(Book.serializer(), book),
            cached_at = now
        )
    }

    // An empty id list returns at once without a query. Rows whose stored JSON no longer decodes
    // are dropped, so the result may hold fewer books than ids.
    override suspend fun getCachedCatalogBooks(ids: List<Int>): List<Book> = withContext(Dispatchers.Default) {
        if (ids.isEmpty()) {
            emptyList()
        } else {
            val rows = database.browseQueries.selectCachedBooksByIds(ids.map { it.toLong() }).executeAsList()
            rows.mapNotNull { row ->
                try {
                    json.decodeFromString(Book.serializer(), row.book_json)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    // 0 means no metadata row exists for the type, and isCacheStale treats that as never synced.
    override suspend fun getLastSyncTimestamp(cacheType: String): Long = withContext(Dispatchers.Default) {
        database.browseQueries.getLastSyncTimestamp(cacheType).executeAsOneOrNull() ?: 0L
    }

    // Always stores DEFAULT_CACHE_EXPIRATION_MS. isCacheStale compares against its own
    // expirationMs argument, not this stored value.
    override suspend fun updateLastSyncTimestamp(cacheType: String, timestamp: Long): Unit = withContext(Dispatchers.Default) {
        database.browseQueries.updateCacheMetadata(
            cache_type = cacheType,
            last_sync_timestamp = timestamp,
            expiration_ms = DEFAULT_CACHE_EXPIRATION_MS
        )
    }

    // Stale when there is no sync record, or when more than expirationMs has passed. For example,
    // lastSync 1,000,000, now 4,700,000 and expiration 3,600,000 give 3,700,000 > 3,600,000, so
    // the cache is stale. An age exactly equal to the expiration is not stale.
    override suspend fun isCacheStale(cacheType: String, expirationMs: Long): Boolean = withContext(Dispatchers.Default) {
        val lastSync = getLastSyncTimestamp(cacheType)
        // return@withContext leaves the lambda early with true, skipping the clock read.
        if (lastSync == 0L) return@withContext true
        val now = Clock.System.now().toEpochMilliseconds()
        now - lastSync > expirationMs
    }

    override suspend fun updateProgressFields(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean,
        status: String,
        lastPlayedAt: Long
    ): Unit = withContext(Dispatchers.Default) {
        // The status string is written as given. decodeBookStatus later turns any name that is not
        // a BookStatus into NotStarted.
        database.bookQueries.updateProgressFields(
            position_ms = positionMs,
            current_chapter_index = currentChapterIndex?.toLong(),
            is_finished = if (isFinished) 1L else 0L,
            status = status,
            last_played_at = lastPlayedAt,
            id = bookId.toLong()
        )
    }

    // Returns at most limit books whose progress the query selects as dirty. Pair with
    // markProgressClean or markProgressCleanBatch once they are handled.
    override suspend fun getDirtyProgressBooks(limit: Int): List<Book> = withContext(Dispatchers.Default) {
        database.bookQueries.selectDirtyProgressBooks(limit.toLong())
            .executeAsList()
            .map { it.toDomain() }
    }

    override suspend fun markProgressClean(bookId: Int): Unit = withContext(Dispatchers.Default) {
        database.bookQueries.markProgressClean(bookId.toLong())
    }

    // An empty list returns before opening a transaction. Otherwise every id is cleared in one
    // commit.
    override suspend fun markProgressCleanBatch(bookIds: List<Int>) = withContext(Dispatchers.Default) {
        if (bookIds.isEmpty()) return@withContext
        database.transaction {
            bookIds.forEach { id ->
                database.bookQueries.markProgressClean(id.toLong())
            }
        }
    }

    // Each book id is paired with its export_seq, and markExported takes that sequence value back
    // for the same book.
    override suspend fun getExportPendingBooks(limit: Int): List<ExportPending> =
        withContext(Dispatchers.Default) {
            database.bookQueries.selectExportPendingBooks(limit.toLong()).executeAsList()
                .map { ExportPending(it.id.toInt(), it.export_seq) }
        }

    override suspend fun markExportDirty(bookId: Int): Unit = withContext(Dispatchers.Default) {
        database.bookQueries.markExportDirty(bookId.toLong())
    }

    // The sequence comes first in the argument list, matching the parameter order of the
    // markExported query.
    override suspend fun markExported(bookId: Int, seq: Long): Unit = withContext(Dispatchers.Default) {
        database.bookQueries.markExported(seq, bookId.toLong())
    }

    // Folds the loser books into the survivor and rewrites the survivor's row from the given Book.
    // All row changes happen in one transaction, so a failure part-way leaves no half-merged
    // state.
    override suspend fun mergeBooksInto(
        survivor: Book,
        losers: List<Int>,
        newContentPath: String?
    ): Unit = withContext(Dispatchers.Default) {
        val q = database.bookQueries
        val sid = survivor.id.toLong()
        database.transaction {
            // The survivor's id is filtered out so it is never moved into itself or deleted. Each
            // loser's child rows are moved to sid before its book row is removed.
            losers.map { it.toLong() }.filter { it != sid }.forEach { oldId ->
                q.moveBookmarks(sid, oldId)
                q.moveListeningSessions(sid, oldId)
                q.moveHistoryEvents(sid, oldId)
                q.moveBookNotes(sid, oldId)
                q.moveBookCharacters(sid, oldId)
                q.moveListeningEvents(sid, oldId)
                q.moveListItems(sid, oldId)
                // Runs after moveListItems and removes whatever list items still point at the old
                // id.
                q.deleteListItemsForBook(oldId)
                // The loser's daily stats are deleted, not moved.
                q.deleteDailyStatsForBook(oldId)
                // Aliases are rewritten, then oldId is recorded against sid, all before the old
                // row is deleted. getBookAliasTarget can then map the removed id to the survivor.
                q.repointBookAliases(sid, oldId)
                q.insertBookAlias(oldId, sid)
                q.deleteBook(oldId)
            }
            // The survivor's daily stats are dropped as well.
            q.deleteDailyStatsForBook(sid)
            q.updateMergedBookState(
                contentPath = newContentPath ?: survivor.contentPath,
                positionMs = survivor.positionMs,
                currentChapterIndex = survivor.currentChapterIndex?.toLong(),
                isFinished = if (survivor.isFinished) 1L else 0L,
                status = survivor.status.name,
                lastPlayedAt = survivor.lastPlayedAt,
                playbackSpeed = survivor.playbackSpeed?.toDouble(),
                bookmarksJson = survivor.bookmarks.takeIf { it.isNotEmpty() }
                    ?.let { json.encodeToString(bookmarkListSerializer, it) },
                notesJson = survivor.notes.takeIf { it.isNotEmpty() }
                    ?.let { json.encodeToString(noteListSerializer, it) },
                charactersJson = survivor.characters.takeIf { it.isNotEmpty() }
                    ?.let { json.encodeToString(characterListSerializer, it) },
                historyJson = encodeCappedHistory(survivor.listeningHistory),
                userTags = json.encodeToString(stringListSerializer, survivor.userTags),
                isQueued = if (survivor.isQueued) 1L else 0L,
                isWishlisted = if (survivor.isWishlisted) 1L else 0L,
                isRead = if (survivor.isRead) 1L else 0L,
                equalizerJson = survivor.equalizerSettings
                    ?.let { json.encodeToString(EqualizerSettings.serializer(), it) },
                voiceBoost = survivor.voiceBoost?.toLong() ?: 0L,
                id = sid,
            )
        }
        // Reset the daily stats watermark once the merge is committed.
        database.preferencesQueries.deleteByKey(DAILY_STATS_WATERMARK_KEY)
    }

    // Returns null when the id was never recorded as an alias.
    override suspend fun getBookAliasTarget(oldId: Int): Int? =
        withContext(Dispatchers.Default) {
            database.bookQueries.selectBookAliasTarget(oldId.toLong()).executeAsOneOrNull()?.toInt()
        }

    // The value column appears as value_ in the generated row, and the result is null when the key
    // is absent.
    override suspend fun getPreference(key: String): String? = withContext(Dispatchers.Default) {
        database.preferencesQueries.selectByKey(key).executeAsOneOrNull()?.value_
    }

    // insertOrReplace means a second call with the same key overwrites the stored value.
    override suspend fun setPreference(key: String, value: String): Unit = withContext(Dispatchers.Default) {
        database.preferencesQueries.insertOrReplace(key, value)
    }

    override suspend fun markProgressDirty(bookId: Int): Unit = withContext(Dispatchers.Default) {
        database.bookQueries.markProgressDirty(bookId.toLong())
    }

    // Null authors are dropped. Whether the values are distinct or sorted is decided by the query.
    override suspend fun getDistinctAuthors(): List<String> = withContext(Dispatchers.Default) {
        database.bookQueries.selectDistinctAuthors().executeAsList().filterNotNull()
    }

    override suspend fun getDistinctNarrators(): List<String> = withContext(Dispatchers.Default) {
        database.bookQueries.selectDistinctNarrators().executeAsList().filterNotNull()
    }

    override suspend fun getDistinctSeries(): List<String> = withContext(Dispatchers.Default) {
        database.bookQueries.selectDistinctSeries().executeAsList().filterNotNull()
    }
}
