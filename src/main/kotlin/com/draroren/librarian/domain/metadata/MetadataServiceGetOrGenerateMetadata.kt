/*
 * Returns a book's stored metadata when it is complete; otherwise it builds metadata with
 * generateMetadata and saves it to the content folder before returning it. The stored copy is
 * loaded first and passed into generation. A forced rebuild bypasses the completeness check, but
 * not for split or combined books. Any exception becomes a failed Result, and the total elapsed
 * time is logged either way.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.LibrarianMetadata

import io.github.aakira.napier.Napier

import kotlin.time.TimeSource

internal suspend fun MetadataService.getOrGenerateMetadataBody(
    bookId: Int,
    contentPath: String,
    forceRegenerate: Boolean,
    serverBook: Book?
): Result<LibrarianMetadata> {
    var result: Result<LibrarianMetadata>? = null
    val metadataStartTime = TimeSource.Monotonic.markNow()
    try {
        val existingMetadata = loadExistingMetadata(contentPath)

        // Example: stored metadata with chapters and two audio files whose durationMs are both 0
        // still needs enrichment, since none has a positive duration.
        val needsEnrichment = existingMetadata == null ||
                existingMetadata.chapters.isEmpty() ||
                existingMetadata.audioFiles.isEmpty() ||
                existingMetadata.audioFiles.none { it.durationMs > 0 }
        // A split or combined book's files live in its source folders, not in its own, so its
        // folder can't regenerate it.
        val isSplitOrCombined = existingMetadata?.splitFromDir != null || existingMetadata?.combinedFromDirs != null

        result = when {
            // For a split or combined book, a forced request falls through to the checks below, so
            // complete metadata is returned as stored.
            forceRegenerate && !isSplitOrCombined -> {
                Napier.i("Force-regenerating metadata for book $bookId from $contentPath", tag = "MetadataService")
                val metadata = generateMetadata(bookId, contentPath, serverBook, existingMetadata)
                // Saving happens before success is built, so if saving throws, the generated
                // metadata is dropped and the catch returns a failure.
                saveMetadata(contentPath, metadata)
                Napier.i("Successfully generated metadata for book $bookId", tag = "MetadataService")
                Result.success(metadata)
            }
            existingMetadata != null && !needsEnrichment -> {
                Napier.v("Loaded existing metadata for book $bookId from $contentPath", tag = "MetadataService")
                Result.success(existingMetadata)
            }
            // Reached only when stored metadata exists but is incomplete; it is passed to
            // generation, and the result overwrites the saved copy.
            existingMetadata != null -> {
                Napier.i(
                    "Metadata found but missing chapters or audio files for book $bookId, enriching...",
                    tag = "MetadataService"
                )
                Napier.i("Generating metadata for book $bookId from $contentPath", tag = "MetadataService")
                val enrichedMetadata = generateMetadata(bookId, contentPath, serverBook, existingMetadata)
                saveMetadata(contentPath, enrichedMetadata)
                Napier.i("Successfully generated metadata for book $bookId", tag = "MetadataService")
                Result.success(enrichedMetadata)
            }
            else -> {
                Napier.i("Generating metadata for book $bookId from $contentPath", tag = "MetadataService")
                // No stored metadata exists on this path, so generation receives null as the
                // existing value.
                val metadata = generateMetadata(bookId, contentPath, serverBook, existingMetadata)
                saveMetadata(contentPath, metadata)
                Napier.i("Successfully generated metadata for book $bookId", tag = "MetadataService")
                Result.success(metadata)
            }
        }
    } catch (e: Exception) {
        Napier.e("Failed to generate metadata for book $bookId at $contentPath", e, "MetadataService")
        result = Result.failure(e)
    }
    // Read after the try and catch, so failed runs are timed and logged as well.
    val totalTime = metadataStartTime.elapsedNow()
    Napier.v(
        "Total metadata processing time for book $bookId: ${totalTime.inWholeMilliseconds}ms",
        tag = "MetadataService"
    )
    return result ?: Result.failure(IllegalStateException("Processing completed but no result returned"))
}
