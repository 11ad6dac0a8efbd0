package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.BookmarkInfo
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MetadataService {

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
                file.copy(order = index + 1)
            }

            // Create updated metadata; the chapter list and position are reset
            val updatedMetadata = currentMetadata.copy(
                audioFiles = updatedFiles,
                chapters = emptyList(),
                lastPlayedPosition = 0L,
                lastModified = PlatformTime.currentTimeMillis()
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
                    lastModified = PlatformTime.currentTimeMillis()
                )

                saveMetadata(downloadPath, updatedMetadata)
                Result.success(Unit)
            } catch (e: Exception) {
                Napier.e("Failed to add bookmark for $downloadPath", e, tag = "MetadataService")
                Result.failure(e)
            }
        }

}
