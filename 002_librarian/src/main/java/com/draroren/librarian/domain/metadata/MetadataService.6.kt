package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlin.time.measureTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Reads and writes the book's librarian.json through fileOps; public updates run on
 * Dispatchers.Default and report errors as a Result instead of throwing.
 */
class MetadataService(
    private val fileOps: PlatformFileOperations,
    private val json: Json
) {

    /**
     * Save metadata to a librarian.json file.
     */
    private suspend fun saveMetadata(contentPath: String, metadata: LibrarianMetadata) {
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
                lastModified = PlatformTime.currentTimeMillis()
            )

            // Save to the new location (or current location if no move)
            val targetPath = newContentPath ?: contentPath
            // Only the target path is written, and any librarian.json at the old contentPath is
            // left as it was.
            saveMetadata(targetPath, updated)

            // lastModified is refreshed even when every optional argument is null.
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
        try {
            // Load existing metadata
            val existing = fileOps.readLibrarianJsonContent(contentPath)
                ?: return@withContext Result.failure(
                    IllegalStateException("No metadata")
                )

            // Malformed JSON throws here and is returned as a failure, leaving the file unchanged.
            val metadata = json.decodeFromString(LibrarianMetadata.serializer(), existing)

            // Update progress
            val updated = metadata.copy(
                currentTime = positionMs,
                currentChapter = currentChapterIndex,
                isFinished = isFinished,
                lastModified = PlatformTime.currentTimeMillis()
            )

            saveMetadata(contentPath, updated)

            Result.success(Unit)

        } catch (e: Exception) {
            Napier.e("Failed to update progress for $contentPath", e, "MetadataService")
            Result.failure(e)
        }
    }

}
