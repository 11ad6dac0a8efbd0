package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlin.time.measureTime

private const val LOG_TAG = "MetadataService"
private const val SCHEMA_VERSION = 1

class MetadataService(
    private val platformMetadataExtractor: PlatformMetadataExtractor,
    private val sharedMetadataExtractor: SharedMetadataExtractor
) {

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
            extracted = sharedMetadataExtractor.extractMetadata(contentPath, platformMetadataExtractor)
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
            schemaVersion = SCHEMA_VERSION,
            title = resolvedTitle,
            authors = resolvedAuthor,
            narrators = resolvedNarrator,
            series = series,
            seriesId = seriesIdValue,
            seriesNumber = seriesNumberValue,
            genres = resolvedGenres,
            description = serverBook?.description ?: extracted.description ?: cache?.description,
            rating = serverBook?.rating ?: extracted.rating ?: cache?.rating,
            publishedYear = serverBook?.publishedYear ?: extracted.publishedYear ?: cache?.publishedYear,
            coverUrl = serverBook?.coverUrl ?: extracted.coverUrl ?: cache?.coverUrl,
            localCoverPath = cache?.localCoverPath ?: serverBook?.localCoverPath ?: relativeCoverPath,
            relativePath = relativeContentDir,
            // Earliest known positive download time, else now
            downloadedAt = listOfNotNull(
                cache?.downloadedAt?.takeIf { it > 0 },
                serverBook?.downloadedAt?.takeIf { it > 0 }
            ).minOrNull() ?: now,
            totalSizeBytes = totalSizeBytes,
            audioFiles = audioFiles.map {
                // Stored file paths take the form "<relativeContentDir>/<name relative to
                // contentPath>", the same form as the cover path.
                it.copy(path = "$relativeContentDir/${toRelativeFileName(it.path, contentPath)}")
            },
            totalDurationMs = totalDurationMs,
            chapters = chapters,
            extractedAt = now,
            progress = cache?.progress,
            bookmarks = cache?.bookmarks ?: emptyList(),
            listeningHistory = cache?.listeningHistory ?: emptyList(),
            notes = cache?.notes ?: emptyList(),
            characters = cache?.characters ?: emptyList(),
            createdAt = now,
            lastUpdated = now,
            lastSynced = now,
            apiId = serverBook?.apiId ?: cache?.apiId,
            isMatchDismissed = cache?.isMatchDismissed ?: false
        )

        return metadata
    }
}
