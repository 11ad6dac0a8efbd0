/*
 * Records a new playback position in a book's stored metadata and saves the whole record back.
 * Metadata must already exist, because the total duration is taken from it and the previous
 * playback speed is carried over. Failures come back as a failed Result rather than being thrown.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.PlaybackProgress
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

internal suspend fun MetadataService.updateProgressBody(
    contentPath: String,
    positionMs: Long,
    currentChapterIndex: Int?,
    isFinished: Boolean
): Result<Unit> {
    return try {
        // This return leaves the function at once with a failure when nothing is stored, and the
        // catch's error log is skipped.
        val existingMetadata = loadExistingMetadata(contentPath) ?:
        return Result.failure(IllegalStateException("No metadata found"))

        // playbackSpeed is null when the book had no earlier progress.
        val updatedProgress = PlaybackProgress(
            positionMs = positionMs,
            totalMs = existingMetadata.totalDurationMs,
            currentChapterIndex = currentChapterIndex,
            lastUpdatedAt = PlatformTime.currentTimeMillis(),
            isFinished = isFinished,
            playbackSpeed = existingMetadata.progress?.playbackSpeed
        )

        // Separate clock reads, so the two lastUpdatedAt values may differ slightly.
        val updatedMetadata = existingMetadata.copy(
            progress = updatedProgress,
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
        saveMetadata(contentPath, updatedMetadata)
        Result.success(Unit)
    } catch (e: Exception) {
        Napier.e("Failed to update progress for $contentPath", e, "MetadataService")
        Result.failure(e)
    }
}
