package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.model.LibrarianMetadata
import io.github.aakira.napier.Napier
import kotlin.time.TimeSource

class MetadataService(
    private val fileOps: PlatformFileOperations,
    private val audioExtractor: PlatformAudioExtractor
) {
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
                            sourceFileIndex = sourceIndex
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
                        sourceFileIndex = sourceIndex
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
}
