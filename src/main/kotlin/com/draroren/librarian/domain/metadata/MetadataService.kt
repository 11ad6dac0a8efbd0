package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.local.SplitFileMarker
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookmarkInfo
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.model.CharacterInfo
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.NoteInfo
import com.draroren.librarian.domain.model.PlaybackProgress
import com.draroren.librarian.util.NaturalAudioOrder
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.filesystem.LibraryPaths
import io.github.aakira.napier.Napier
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.time.TimeSource
import kotlin.time.measureTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val LOG_TAG = "MetadataService"
private const val SCHEMA_VERSION = 1

/**
 * Reads, generates and writes the book's librarian.json through fileOps; public updates run on
 * Dispatchers.Default and report errors as a Result instead of throwing.
 */
class MetadataService(
    private val fileOps: PlatformFileOperations,
    private val audioExtractor: PlatformAudioExtractor,
    private val platformMetadataExtractor: PlatformMetadataExtractor,
    private val sharedMetadataExtractor: SharedMetadataExtractor = SharedMetadataExtractor(),
    private val json: Json = Json {
        prettyPrint = true
        /**
         * Unknown keys such as the legacy cover fields don't fail decoding; they are read from the
         * raw JSON instead.
         */
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    },
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun getOrGenerateMetadata(
        bookId: Int, 
        contentPath: String, 
        serverBook: Book? = null,
        forceRegenerate: Boolean = false
    ): Result<LibrarianMetadata> = withContext(Dispatchers.Default) {
        getOrGenerateMetadataBody(bookId, contentPath, forceRegenerate, serverBook)
    }

    internal suspend fun loadExistingMetadata(contentPath: String): LibrarianMetadata? {
        val mark = kotlin.time.TimeSource.Monotonic.markNow()
        var result: LibrarianMetadata? = null
        val jsonContent = fileOps.readLibrarianJson(contentPath)
        if (jsonContent != null) {
            try {
                val decoded = json.decodeFromString<LibrarianMetadata>(jsonContent)
                result = migrateLegacyCoverFields(existing = decoded, jsonContent = jsonContent)
            } catch (e: Exception) {
                // A decode failure is logged and yields null, so the caller regenerates and
                // overwrites the file.
                Napier.w("Failed to load existing metadata from $contentPath", e, tag = "MetadataService")
            }
        }
        val elapsed = mark.elapsedNow()
        if (result != null) {
            Napier.v("Loaded existing metadata in ${elapsed.inWholeMilliseconds}ms", tag = "MetadataService")
        }
        return result
    }

    // Fills a missing local cover path from legacy "cover"/"coverImage" keys in the raw JSON,
    // resolving relative paths against the content path.
    private fun migrateLegacyCoverFields(existing: LibrarianMetadata, jsonContent: String): LibrarianMetadata {
        // Legacy keys are read only when no local cover path is set.
        if (!existing.localCoverPath.isNullOrBlank()) return existing
        // A parse failure, or a non-object root or "book", leaves the metadata unchanged.
        return runCatching {
            val root = json.parseToJsonElement(jsonContent).jsonObject
            val bookObj = root["book"]?.jsonObject
            fun findString(key: String, obj: JsonObject): String? = (obj[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
            val legacyCandidates = listOf(
                findString("cover", root),
                findString("coverImage", root),
                bookObj?.let { findString("cover", it) },
                bookObj?.let { findString("coverImage", it) }
            ).filterNotNull()
            val legacyCover = legacyCandidates.firstOrNull()
            // The first non-null candidate wins, in order root "cover", root "coverImage", book
            // "cover", book "coverImage"; if that one is blank, later candidates are not tried.
            if (legacyCover.isNullOrBlank()) return existing
            val normalizedCover = if (
                legacyCover.startsWith("content://") ||
                legacyCover.startsWith("file://") ||
                legacyCover.startsWith("http://") ||
                legacyCover.startsWith("https://") ||
                legacyCover.startsWith("/")
            ) {
                legacyCover
            } else {
                if (existing.contentPath.isNotBlank()) {
                    // A relative cover is joined to the content path, e.g. "/books/a/" and
                    // "img/c.jpg" give "/books/a/img/c.jpg".
                    existing.contentPath.trimEnd('/') + "/" + legacyCover.removePrefix("/")
                } else legacyCover
            }
            existing.copy(localCoverPath = normalizedCover)
        }.getOrElse { existing }
    }

    internal suspend fun generateMetadata(
        bookId: Int,
        contentPath: String,
        serverBook: Book?,
        cache: LibrarianMetadata?
    ): LibrarianMetadata {
        // One timestamp is shared by extractedAt, createdAt, lastUpdated and lastSynced, so they
        // are always equal.
        val now = PlatformTime.currentTimeMillis()
        val relativeContentDir = computeRelativeContentDir(contentPath)

        // 1. Extract metadata using shared merge strategy and platform metadata extractor.
        val extracted: SharedMetadataExtractor.ExtractedMetadata
        // measureTime runs its block in place exactly once, which lets the val above be assigned
        // inside it.
        val extractTime = measureTime {
            Napier.i("Extracting metadata using SharedMetadataExtractor for book $bookId", tag = LOG_TAG)
            // The stored content path may be relative to the library root; the platform extractor reads files directly,
            // while author/series/title are read from the folders below the library root.
            extracted = sharedMetadataExtractor.extractMetadata(
                fileOps.resolvePath(contentPath), platformMetadataExtractor, relativeContentDir
            )
        }
        Napier.d("Metadata extraction completed in ${extractTime.inWholeMilliseconds}ms", tag = LOG_TAG)

        // 3. List audio files directly in the content directory; fall back to a recursive scan.
        var audioFiles = listAudioFilesWithMetadata(contentPath, relativeContentDir, cache)
        if (audioFiles.isEmpty()) {
            // No files directly in the content dir — try a recursive scan
            audioFiles = listAudioFilesRecursivelyWithMetadata(contentPath, relativeContentDir)
            if (audioFiles.isEmpty()) {
                // Failing here means a returned metadata always has at least one audio file.
                throw IllegalStateException("No audio files found in $contentPath")
            }
            Napier.i("Found ${audioFiles.size} audio files in subdirectories", tag = LOG_TAG)
        }
        // The total is summed before the paths are rewritten; only path changes in the stored
        // copies, so durations match.
        val totalDurationMs = audioFiles.sumOf { it.durationMs }

        // 4. Extract chapters.
        val chapters = extractAllChapters(audioFiles, cache)

        // 5. Cover art, stored relative to the content directory.
        val coverPath = resolveCoverArt(contentPath, audioFiles, bookId)
        val relativeCoverPath = coverPath?.let { "$relativeContentDir/${toRelativeFileName(it, contentPath)}" }

        // 6. Total file size
        val totalSizeBytes = audioFiles.sumOf { it.sizeBytes }

        // 7. Build final metadata by merging local extraction with server source-of-truth when available.
        // Resolve the title first; the series fields below depend on it.
        val resolvedTitle = serverBook?.title ?: cache?.title ?: extracted.title
            ?.let { t ->
                // Directory-parsed titles include a trailing "_bookId" suffix. Strip it.
                if (extracted.source == SharedMetadataExtractor.MetadataSource.DIRECTORY_PARSING)
                    // Only a title from the embedded or directory extraction loses the "_bookId"
                    // suffix; server and cached titles are used as is.
                    t.removeSuffix("_$bookId")
                else t
            }
            ?: extractTitleFromPath(contentPath).removeSuffix("_$bookId")

        // A server author string may be a plain name or a JSON array; an extracted author always
        // becomes a one-element list.
        val resolvedAuthor = serverBook?.author?.let { parseStringOrJsonArray(it) }
            ?: extracted.author?.let { listOf(it) }
            ?: emptyList()
        val resolvedNarrator = serverBook?.narrator?.let { parseStringOrJsonArray(it) }
            ?: extracted.narrator?.let { listOf(it) }
            ?: emptyList()
        // Parse series: prefer server data, then extracted data.
        val localSeries = if (serverBook?.series != null) {
            // A server series with no number borrows the embedded number instead.
            parseStringOrJsonObjectToMap(serverBook.series, serverBook.seriesNumber ?: extracted.seriesNumber)
        } else {
            extracted.series?.let { seriesFromExtracted ->
                val number = extracted.seriesNumber
                // An extracted series without a number gives null, so the title inference below
                // can still supply one.
                if (number != null) mapOf(seriesFromExtracted to number) else null
            }
        }

        // If series exists but has no book number, try to infer from title
        val series = if (localSeries?.values?.firstOrNull().isNullOrBlank()) {
            // Title inference runs only when the parsed series is missing or its first number is
            // blank.
            val (titleSeries, titleSeriesNumber) = parseSeriesFromTitle(resolvedTitle)
            val seriesName = localSeries?.keys?.firstOrNull()
            // Take the first non-blank source: server → embedded metadata → title inference.
            val useNumber = listOfNotNull(
                serverBook?.seriesNumber,
                extracted.seriesNumber,
                titleSeriesNumber
            ).firstOrNull { it.isNotBlank() }
            when {
                // Known series and a number → use both
                !seriesName.isNullOrBlank() && !useNumber.isNullOrBlank() ->
                    mapOf(seriesName to useNumber)
                // Inferred series + confirmed number → use both
                seriesName.isNullOrBlank() && !titleSeries.isNullOrBlank() && !useNumber.isNullOrBlank() ->
                    mapOf(titleSeries to useNumber)
                // Inferred series without a confirmed number → server or embedded number, else empty
                seriesName.isNullOrBlank() && !titleSeries.isNullOrBlank() ->
                    mapOf(titleSeries to (serverBook?.seriesNumber ?: extracted.seriesNumber ?: ""))
                else -> localSeries
            }
        } else {
            localSeries
        }

        // The series id comes only from the server; local extraction never sets it.
        val seriesIdValue: Int? = serverBook?.seriesId
        // Series number: server → embedded metadata → parsed series map → title inference
        val seriesNumberValue = serverBook?.seriesNumber
            ?: extracted.seriesNumber
            ?: localSeries?.values?.firstOrNull()
            ?: parseSeriesFromTitle(resolvedTitle).second

        // An empty genre list counts as absent, so an empty server list falls through to
        // extracted, then cached genres.
        val resolvedGenres = serverBook?.genres?.takeIf { it.isNotEmpty() }
            ?: extracted.genres.takeIf { it.isNotEmpty() }
            ?: cache?.genres ?: emptyList()

        // Non-positive download times are ignored and the earliest remaining one wins; for
        // example, cache 0 and server 500 give 500, and neither gives now.
        val metadata = LibrarianMetadata(
            bookId = bookId,
            version = SCHEMA_VERSION,
            title = resolvedTitle,
            author = resolvedAuthor,
            narrator = resolvedNarrator,
            series = series,
            seriesId = seriesIdValue,
            seriesNumber = seriesNumberValue,
            genres = resolvedGenres,
            description = serverBook?.description ?: extracted.description ?: cache?.description,
            rating = serverBook?.rating ?: extracted.rating ?: cache?.rating,
            publishedYear = serverBook?.publishedYear ?: extracted.publishedYear ?: cache?.publishedYear,
            coverUrl = serverBook?.coverUrl ?: extracted.coverUrl ?: cache?.coverUrl,
            localCoverPath = cache?.localCoverPath ?: serverBook?.localCoverPath ?: relativeCoverPath,
            contentPath = contentPath,
            // Earliest known positive download time, else now
            downloadedAt = listOfNotNull(
                cache?.downloadedAt?.takeIf { it > 0 },
                serverBook?.downloadedAt?.takeIf { it > 0 }
            ).minOrNull() ?: now,
            fileSize = totalSizeBytes,
            audioFiles = audioFiles.map {
                // Stored file paths take the form "<relativeContentDir>/<name relative to
                // contentPath>", the same form as the cover path.
                it.copy(path = "$relativeContentDir/${toRelativeFileName(it.path, contentPath)}")
            },
            totalDurationMs = totalDurationMs,
            chapters = chapters,
            chaptersExtractedAt = now,
            progress = cache?.progress,
            bookmarks = cache?.bookmarks ?: emptyList(),
            listeningHistory = cache?.listeningHistory ?: emptyList(),
            notes = cache?.notes ?: emptyList(),
            characters = cache?.characters ?: emptyList(),
            createdAt = now,
            lastUpdatedAt = now,
            lastScannedAt = now,
            apiId = serverBook?.apiId ?: cache?.apiId,
            backendId = serverBook?.backendId ?: cache?.backendId,
            sourceRemoteId = serverBook?.sourceRemoteId ?: cache?.sourceRemoteId,
            isMatchDismissed = cache?.isMatchDismissed ?: false
        )

        return metadata
    }

    /**
      * Recursively scan for audio files and extract their durations.
      */
    private suspend fun listAudioFilesRecursivelyWithMetadata(
        contentPath: String,
        relativeContentDir: String,
    ): List<AudioFileInfo> {
        val allFiles = mutableListOf<AudioFileInfo>()
        val queue = ArrayDeque<String>()
        queue.add(contentPath)

        // Safety limit: scan a maximum of 20 directories to prevent runaway scanning
        var dirsProcessed = 0
        val maxDirs = 20

        // Breadth-first scan that stops after 20 directories; any directories still queued are skipped
        // without a warning.
        while (queue.isNotEmpty() && dirsProcessed < maxDirs) {
            val currentPath = queue.removeFirst()
            dirsProcessed++

            val filesInDir = listAudioFilesWithMetadata(currentPath, relativeContentDir)
            allFiles.addAll(filesInDir)

            try {
                // If subdirectories cannot be listed, the error is logged and the scan continues; files
                // already collected from this directory are kept.
                queue.addAll(fileOps.listSubdirectories(currentPath).map { it.path })
            } catch (e: Exception) {
                Napier.w("Failed to list subdirectories in $currentPath", e, tag = "MetadataService")
            }
        }

        // Files from all directories are merged into one list sorted by name, while each file's
        // fileIndex still counts from 1 within its own directory.
        return allFiles.sortedWith(compareBy(NaturalAudioOrder) { it.name })
    }

    /**
      * Scan for audio files and extract their durations.
      * Respects split-files marker to exclude split parts from the library.
      */
    private suspend fun listAudioFilesWithMetadata(
        contentPath: String,
        relativeContentDir: String,
        cache: LibrarianMetadata? = null,
    ): List<AudioFileInfo> {
        // Read existing split-files marker
        val claimedFiles = SplitFileMarker.parse(
            fileOps.readFile(contentPath, ".split-files.json")?.decodeToString(),
        )

        // List all audio files but filter out claimed split parts. The saved file order (it may have
        // been changed on the details screen) is kept; files it does not list follow in natural order.
        val savedOrder = cache?.audioFiles?.map { it.name }.orEmpty()
        val allAudioFiles = fileOps.listAudioFiles(contentPath)
            .filter { it.name !in claimedFiles }
            .sortedWith(compareBy(NaturalAudioOrder) { it.name })
            .sortedBy { file -> savedOrder.indexOf(file.name).takeIf { it >= 0 } ?: savedOrder.size }

        // READ FROM CACHE IF POSSIBLE
        val cachedDurations = cache?.audioFiles?.associate { it.name to (it.sizeBytes to it.durationMs) } ?: emptyMap()

        val result = mutableListOf<AudioFileInfo>()

        measureTime {
            for ((index, file) in allAudioFiles.withIndex()) {
                val cached = cachedDurations[file.name]
                // A cached duration is reused only when the file size still matches and the duration is
                // above zero, so a failed extraction stored as 0 is retried on the next scan.
                val duration = if (cached != null && cached.first == file.sizeBytes && cached.second > 0L) {
                    cached.second
                } else {
                    audioExtractor.extractDuration(file.path) ?: 0L
                }

                // fileIndex is the 1-based position after split parts are removed and the list is sorted.
                result.add(AudioFileInfo(
                    name = file.name,
                    path = file.path,
                    durationMs = duration,
                    sizeBytes = file.sizeBytes,
                    trackNumber = index + 1,
                    format = file.format,
                ))
            }
        }

        return result
    }

    // ── Path Helpers ────────────────────────────────────────────────

    /**
      * Compute a "relative content directory" path: the content path below the library root,
      * falling back to the content path itself when it cannot be normalized.
      */
    private suspend fun computeRelativeContentDir(contentPath: String): String =
        LibraryPaths.relativePath(fileOps.getLibraryRoot(), contentPath).ifEmpty { contentPath }

    /**
      * Extract a relative file name from an absolute path for display.
      * For SAF document URIs (content://tree/.../document/...), extracts just the filename.
      * For regular file paths, strips the parent content directory prefix.
      */
    private fun toRelativeFileName(path: String, contentPath: String): String {
        return try {
            if (path.isBlank()) return path
            // For SAF document URIs, just get the filename component
            if (path.startsWith("content://")) {
                // Pattern: content://tree/.../document/{encoded_path}
                val documentIdx = path.indexOf("/document/")
                // Needs at least one character after "/document/"; otherwise the last path segment is
                // used.
                if (documentIdx >= 0 && documentIdx + "/document/".length < path.length) {
                    val documentIdPart = path.substring(documentIdx + "/document/".length)
                    // Decode URI encoding for the filename
                    val decoded =
                        documentIdPart
                            .replace("%3A", ":")
                            .replace("%2F", "/")
                            .replace("%20", " ")
                            .replace("%2C", ",")
                            .replace("%27", "'")
                            .replace("%28", "(")
                            .replace("%29", ")")
                    // "primary%3ABooks%2FPart 1.mp3" decodes to "primary:Books/Part 1.mp3" and yields "Part
                    // 1.mp3".
                    return decoded.substringAfterLast('/')
                }
                return path.substringAfterLast('/')
            }
            // For regular file paths, strip parent prefix
            if (contentPath.isNotBlank() && path.startsWith(contentPath)) {
                // "/a/b" and "/a/b/c/x.mp3" give "c/x.mp3".
                return path.removePrefix(contentPath).removePrefix("/")
            }
            path.substringAfterLast('/')
        } catch (e: Exception) {
            path.substringAfterLast('/')
        }
    }

    /**
     * Extracts chapters from all audio files with cumulative timing.
     * Sets each chapter's source file index to the index of the file it came from.
     *
     * @param cache Previously cached metadata to reuse if chapters exist
     */
    private suspend fun extractAllChapters(
        audioFiles: List<AudioFileInfo>,
        cache: LibrarianMetadata? = null
    ): List<ChapterInfo> {
        // Existing metadata with chapters for the same number of files: reuse chapters from cache
        if (cache != null &&
            cache.chapters.isNotEmpty() &&
            cache.audioFiles.size == audioFiles.size
        ) {
            Napier.d("Reusing ${cache.chapters.size} existing chapters for book ${cache.bookId}", tag = "MetadataService")
            // The cache is matched only by file count; paths and durations are not compared, so
            // cached chapters come back unchanged.
            return cache.chapters
        }

        // Extract chapters from all files
        val startMark = TimeSource.Monotonic.markNow()
        val allChapters = mutableListOf<ChapterInfo>()
        var cumulativeStartMs = 0L

        // Indices come from the running list size, so they stay contiguous from 0 across all
        // files.
        audioFiles.forEachIndexed { sourceIndex, audioFile ->
            val chaptersFromFile = try {
                audioExtractor.extractChapters(audioFile.path)
            } catch (e: Exception) {
                Napier.w("Failed to extract chapters from ${audioFile.name}", e, tag = "MetadataService")
                // A failed extraction counts as no chapters, so the file still gets one whole-file
                // chapter below.
                emptyList()
            }

            if (chaptersFromFile.isNotEmpty()) {
                // Adjust indices and times for cumulative timeline
                chaptersFromFile.forEach { chapter ->
                    allChapters.add(
                        chapter.copy(
                            index = allChapters.size,
                            startTimeMs = cumulativeStartMs + chapter.startTimeMs,
                            fileIndex = sourceIndex
                        )
                    )
                }
            } else {
                // Create a single chapter for the file if no chapters were found
                allChapters.add(
                    ChapterInfo(
                        index = allChapters.size,
                        title = "Chapter ${allChapters.size + 1}",
                        startTimeMs = cumulativeStartMs,
                        durationMs = audioFile.durationMs,
                        fileIndex = sourceIndex
                    )
                )
            }
            // The offset advances by the file's own duration, not by its chapters' ends. With
            // files of 60000 ms and 90000 ms, a chapter at 10000 ms in the second file starts at
            // 70000 ms.
            cumulativeStartMs += audioFile.durationMs
        }

        startMark.elapsedNow()

        return allChapters
    }

    /**
     * Resolves cover art: folder images first, then embedded extraction.
     * Embedded covers are extracted from the first audio file and saved to disk.
     *
     * @param contentPath Folder containing the book (for saving extracted covers)
     * @param audioFiles List of audio files (first one used for extraction)
     * @param bookId Book ID (for cache directory)
     */
    private suspend fun resolveCoverArt(
        contentPath: String,
        audioFiles: List<AudioFileInfo>,
        bookId: Int
    ): String? {
        val startMark = TimeSource.Monotonic.markNow()
        // Priority 1: Cover in same folder as audio
        val coverPath = fileOps.findCoverArt(contentPath)
        // A folder image always wins; the audio is never opened for a cover when one is found.
        val result = if (coverPath != null) {
            fileOps.copyCoverToCache(coverPath, bookId)
        } else {
            // Priority 2: Extract embedded cover from first audio file
            // Saved to: content folder as cover.jpg, then copied to cache
            audioFiles.firstOrNull()?.let { audioFile ->
                try {
                    // Only the first file is checked; an empty file list gives no cover.
                    val embeddedCover = audioExtractor.extractEmbeddedCover(audioFile.path)

                    if (embeddedCover != null) {
                        // Save to content folder as cover.jpg
                        val coverFileName = "cover.jpg"
                        // Written to disk first because copyCoverToCache takes a path, not bytes.
                        fileOps.writeFile(contentPath, coverFileName, embeddedCover)

                        // Copy to cache directory
                        val savedCoverPath = "$contentPath/$coverFileName"
                        val cachedPath = fileOps.copyCoverToCache(savedCoverPath, bookId)
                        Napier.i("Extracted and saved embedded cover for bookId=$bookId", tag = "MetadataService")
                        cachedPath
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // A failure in extraction, writing or copying all end the same way: no cover.
                    Napier.w("Failed to extract embedded cover", e, tag = "MetadataService")
                    null
                }
            }
        }
        startMark.elapsedNow()
        return result
    }

    /**
     * Save metadata to a librarian.json file.
     */
    internal suspend fun saveMetadata(contentPath: String, metadata: LibrarianMetadata) {
        measureTime {
            try {
                val jsonContent = json.encodeToString(LibrarianMetadata.serializer(), metadata)
                fileOps.writeLibrarianJson(contentPath, jsonContent)
            } catch (e: Exception) {
                Napier.e("Failed to save metadata to $contentPath", e, tag = "MetadataService")
                // Rethrown so the caller's catch turns it into Result.failure; nothing is written
                // when encoding fails.
                throw e
            }
        }
    }

    /**
     * Update user-editable fields in librarian.json, preserving all other fields.
     * This method only allows updating: title, author, narrator, series, seriesNumber, description, localCoverPath, contentPath
     * Other fields are preserved from the existing metadata.
     *
     * @param contentPath Path to the book folder
     * @param newContentPath Optional new path for the book folder (for rename/move)
     * @param title New title (optional)
     * @param author New author (optional)
     * @param narrator New narrator (optional)
     * @param series New series name (optional)
     * @param seriesNumber New series number (optional)
     * @param description New description (optional)
     * @param localCoverPath New cover path (optional)
     * @return Result indicating success or failure
     */
    suspend fun updateBookUserFields(
        contentPath: String,
        newContentPath: String? = null,
        title: String? = null,
        author: String? = null,
        narrator: String? = null,
        series: String? = null,
        seriesNumber: String? = null,
        description: String? = null,
        localCoverPath: String? = null
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // Load existing metadata
            val existingMetadata = loadExistingMetadata(contentPath)
                ?: return@withContext Result.failure(
                    IllegalStateException("No metadata at $contentPath")
                )

            // Create updated metadata with only user-editable fields changed
            // All other fields are preserved from existing metadata
            val updated = existingMetadata.copy(
                title = title ?: existingMetadata.title,
                author = if (author != null) listOf(author) else existingMetadata.author,
                narrator = if (narrator != null) listOf(narrator) else existingMetadata.narrator,
                series = when {
                    // Null keeps the existing series, while a blank string removes it and clears
                    // the series number below.
                    series == null -> {
                        // No change - preserve existing series
                        existingMetadata.series
                    }
                    series.isBlank() -> {
                        // Empty string means remove series
                        null
                    }
                    else -> {
                        // Update series name, preserve keys if they exist
                        val existingKeys = existingMetadata.series?.keys?.firstOrNull()
                        // Only the first existing key is kept, so a series map with several
                        // entries collapses to one, e.g. {"a": "X", "b": "Y"} becomes {"a":
                        // newName}.
                        if (existingKeys != null) {
                            // Preserve existing key, update the name
                            mapOf(existingKeys to series)
                        } else {
                            // Create new series entry with default key
                            mapOf("0" to series)
                        }
                    }
                },
                seriesNumber = when {
                    // The seriesNumber argument is ignored unless series is also passed non-blank,
                    // so a number-only update keeps the old number.
                    series == null -> {
                        // Series not being changed, preserve series number
                        existingMetadata.seriesNumber
                    }
                    series.isBlank() -> {
                        // Series being removed, clear series number
                        null
                    }
                    seriesNumber != null -> {
                        // Explicit series number provided
                        seriesNumber
                    }
                    else -> {
                        // Series number not explicitly provided - preserve existing
                        existingMetadata.seriesNumber
                    }
                },
                description = description ?: existingMetadata.description,
                localCoverPath = localCoverPath ?: existingMetadata.localCoverPath,
                contentPath = newContentPath ?: existingMetadata.contentPath,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )

            // Save to the new location (or current location if no move)
            val targetPath = newContentPath ?: contentPath
            // Only the target path is written, and any librarian.json at the old contentPath is
            // left as it was.
            saveMetadata(targetPath, updated)

            // lastUpdatedAt is refreshed even when every optional argument is null.
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update user fields in $contentPath", e, "MetadataService")
            Result.failure(e)
        }
    }

    /**
     * Extract title from directory path.
     */
    private fun extractTitleFromPath(path: String): String {
        // Splits on both separators, e.g. "C:\\books/Dune" gives "Dune", while a trailing
        // separator gives "".
        return path.substringAfterLast('/')
            .substringAfterLast('\\')
    }

    /**
     * Update progress in existing librarian.json.
     */
    suspend fun updateProgress(
        contentPath: String,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean
    ): Result<Unit> = withContext(Dispatchers.Default) {
        updateProgressBody(contentPath, positionMs, currentChapterIndex, isFinished)
    }

    /**
     * Update only the progress field in an existing librarian.json.
     * If librarian.json doesn't exist yet, this is a no-op.
     */
    suspend fun updateProgressInJson(contentPath: String, progress: PlaybackProgress?) {
        // Unlike the notes and characters updaters, this neither switches dispatcher nor reports
        // the outcome: failures are only logged, so callers cannot tell a write failed.
        try {
            val existing = loadExistingMetadata(contentPath) ?: return
            // The copy keeps every other loaded field and refreshes lastUpdatedAt, even when progress
            // is null.
            val updated = existing.copy(
                progress = progress,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )
            saveMetadata(contentPath, updated)
        } catch (e: Exception) {
            Napier.w("Failed to update progress in librarian.json at $contentPath", e, tag = "MetadataService")
        }
    }

    /**
     * Update only the notes field in an existing librarian.json.
     */
    suspend fun updateNotesInJson(
        contentPath: String,
        notes: List<NoteInfo>,
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // A missing file counts as success, so callers treat "nothing to update" as no error.
            val existing = loadExistingMetadata(contentPath)
                ?: return@withContext Result.success(Unit) // No librarian.json to update
            val updated = existing.copy(
                notes = notes,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )
            saveMetadata(contentPath, updated)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.w("Failed to export notes to librarian.json at $contentPath", e, tag = "MetadataService")
            // The caught exception is handed back so the caller decides how to react, instead of
            // it being swallowed.
            Result.failure(e)
        }
    }

    /**
     * Update only the characters field in an existing librarian.json.
     */
    suspend fun updateCharactersInJson(
        contentPath: String,
        characters: List<CharacterInfo>,
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            val existing = loadExistingMetadata(contentPath)
                ?: return@withContext Result.success(Unit) // No librarian.json to update
            val updated = existing.copy(
                characters = characters,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )
            saveMetadata(contentPath, updated)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.w("Failed to export characters to librarian.json at $contentPath", e, tag = "MetadataService")
            Result.failure(e)
        }
    }

    /**
     * Save metadata to its own content folder.
     */
    suspend fun saveGeneratedMetadata(metadata: LibrarianMetadata) {
        // There is no try/catch here, so save failures propagate to the caller.
        saveMetadata(metadata.contentPath, metadata)
    }

        /**
         * Renumbers files from 1 in list order, so three files get orders 1, 2 and 3 whatever
         * their old values. Saved chapters are cleared and the play position is reset to 0.
         */
        suspend fun updateAudioFileOrder(
        contentPath: String,
        reorderedFiles: List<AudioFileInfo>
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // Without existing metadata nothing is written; a failure is returned instead of
            // creating new metadata.
            val currentMetadata = loadExistingMetadata(contentPath)
                ?: return@withContext Result.failure(IllegalStateException("No metadata found for $contentPath"))

            // Reassign order based on the new sequence
            val updatedFiles = reorderedFiles.mapIndexed { index, file ->
                file.copy(trackNumber = index + 1)
            }

            // Create updated metadata; the chapter list and position are reset
            val updatedMetadata = currentMetadata.copy(
                audioFiles = updatedFiles,
                chapters = emptyList(),
                progress = currentMetadata.progress?.copy(positionMs = 0L),
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )

            // Save updated metadata
            saveMetadata(contentPath, updatedMetadata)

            Result.success(Unit)
        } catch (e: Exception) {
            // Exceptions from loading or saving are logged and returned as a failure, not
            // rethrown.
            Napier.e("Failed to update audio file order for $contentPath", e, tag = "MetadataService")
            Result.failure(e)
        }
    }

    /**
     * Appends the bookmark as given, so an equal one already present is kept twice. Missing
     * metadata yields a failure and nothing is saved.
     */
    suspend fun addBookmark(downloadPath: String, bookmark: BookmarkInfo): Result<Unit> =
        withContext(Dispatchers.Default) {
            try {
                val currentMetadata = loadExistingMetadata(downloadPath)
                    ?: return@withContext Result.failure(IllegalStateException("No metadata found"))

                val updatedMetadata = currentMetadata.copy(
                    bookmarks = currentMetadata.bookmarks + bookmark,
                    lastUpdatedAt = PlatformTime.currentTimeMillis()
                )

                saveMetadata(downloadPath, updatedMetadata)
                Result.success(Unit)
            } catch (e: Exception) {
                Napier.e("Failed to add bookmark for $downloadPath", e, tag = "MetadataService")
                Result.failure(e)
            }
        }

    // Loads the stored metadata, drops the bookmark with the given id and saves the result.
    suspend fun removeBookmark(downloadPath: String, bookmarkId: String): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // Missing metadata returns a failure without passing through the catch, so nothing is
            // logged for it.
            val existing = loadExistingMetadata(downloadPath)
                ?: return@withContext Result.failure(IllegalStateException("No metadata found"))

            // An unknown bookmarkId leaves the list unchanged, but lastUpdatedAt still advances and
            // the save still runs, so the call reports success.
            val updatedMetadata = existing.copy(
                bookmarks = existing.bookmarks.filter { it.id != bookmarkId },
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )

            saveMetadata(downloadPath, updatedMetadata)

            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to remove bookmark $bookmarkId from $downloadPath", e, "MetadataService")
            Result.failure(e)
        }
    }

    // Loads the stored metadata, replaces title and note of the matching bookmark and saves the result.
    suspend fun updateBookmark(downloadPath: String, bookmarkId: String, title: String, note: String?): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            val existing = loadExistingMetadata(downloadPath)
                ?: return@withContext Result.failure(IllegalStateException("No metadata found"))

            val updatedBookmarks = existing.bookmarks.map { bookmark ->
                if (bookmark.id == bookmarkId) {
                    // A null note clears any existing note, while the id and other fields are
                    // kept.
                    bookmark.copy(title = title, note = note)
                } else {
                    bookmark
                }
            }

            // This is saved even when no bookmark matched.
            val updatedMetadata = existing.copy(
                bookmarks = updatedBookmarks,
                lastUpdatedAt = PlatformTime.currentTimeMillis()
            )

            saveMetadata(downloadPath, updatedMetadata)

            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update bookmark $bookmarkId in $downloadPath", e, "MetadataService")
            Result.failure(e)
        }
    }

    private fun parseStringOrJsonArray(value: String): List<String> {
        return try {
            // This local shadows the configured property, so the default strict Json parses here.
            val json = Json.parseToJsonElement(value)
            if (json is JsonArray) {
                json.mapNotNull { it as? JsonPrimitive }.mapNotNull { it.contentOrNull }.filter { it.isNotBlank() }
            } else {
                // Valid JSON that is not an array, such as a number or a quoted string, is
                // returned as the raw text, quotes included.
                listOf(value)
            }
        } catch (_: Exception) {
            // Text that doesn't parse as JSON is split on commas: "A, B," gives ["A", "B"].
            value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        }
    }

    private fun parseStringOrJsonObjectToMap(
        value: String,
        fallbackNumber: String?
    ): Map<String, String>? {
        return try {
            val json = Json.parseToJsonElement(value)
            if (json is JsonObject) {
                // Only the first entry of an object is used. An empty object yields null.
                val (key, numberElement) = json.entries.firstOrNull() ?: return null
                // A number inside the object takes precedence over fallbackNumber.
                val number = (numberElement as? JsonPrimitive)?.contentOrNull
                if (key.isNotBlank() && !number.isNullOrBlank()) {
                    mapOf(key to number)
                } else if (key.isNotBlank() && !fallbackNumber.isNullOrBlank()) {
                    mapOf(key to fallbackNumber)
                } else {
                    null
                }
            } else if (value.isNotBlank() && !fallbackNumber.isNullOrBlank()) {
                mapOf(value to fallbackNumber)
            } else {
                null
            }
        } catch (_: Exception) {
            if (value.isNotBlank() && !fallbackNumber.isNullOrBlank()) {
                mapOf(value to fallbackNumber)
            } else {
                null
            }
        }
    }

    // Tries the title patterns in order and returns (series name, book number).
    private fun parseSeriesFromTitle(title: String?): Pair<String?, String?> {
        if (title.isNullOrBlank()) return null to null
        val normalized = title.trim()

        // Patterns run from most to least specific, and the first match wins. This one needs a
        // prefix ending in a colon: "Saga: Dune, Book 2" gives ("Dune", "2").
        val primary = Regex("^.*?:\\s*(.+?),\\s*Book\\s*(\\d+)", RegexOption.IGNORE_CASE)
        val primaryMatch = primary.find(normalized)
        if (primaryMatch != null) {
            return primaryMatch.groupValues[1].trim() to primaryMatch.groupValues[2].trim()
        }

        val parenthetical = Regex("^.*?:\\s*(.+?)\\s*\\(Book\\s*(\\d+)\\)", RegexOption.IGNORE_CASE)
        val parentheticalMatch = parenthetical.find(normalized)
        if (parentheticalMatch != null) {
            return parentheticalMatch.groupValues[1].trim() to parentheticalMatch.groupValues[2].trim()
        }

        val hashStyle = Regex("^.*?:\\s*(.+?)\\s*[#-]\\s*(\\d+)", RegexOption.IGNORE_CASE)
        val hashMatch = hashStyle.find(normalized)
        if (hashMatch != null) {
            return hashMatch.groupValues[1].trim() to hashMatch.groupValues[2].trim()
        }

        // Only this last pattern works without a colon: "Dune, Book 2" gives ("Dune", "2").
        val fallback = Regex("(.+?),\\s*Book\\s*(\\d+)", RegexOption.IGNORE_CASE)
        val fallbackMatch = fallback.find(normalized)
        if (fallbackMatch != null) {
            return fallbackMatch.groupValues[1].trim() to fallbackMatch.groupValues[2].trim()
        }

        return null to null
    }

    private fun JsonObject.findNonBlankString(key: String): String? {
        // jsonPrimitive throws for an object or array value. JSON null gives null.
        val value = this[key]?.jsonPrimitive?.contentOrNull
        return value?.takeIf { it.isNotBlank() }
    }

    private companion object {
        val ISO_8601_FORMATS = arrayOf(
            SimpleDateFormat("yyyy-MM-dd", Locale.US),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        ).onEach { it.timeZone = TimeZone.getTimeZone("UTC") }
    }
}
