package com.draroren.librarian.domain.metadata

import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MetadataService {
    // Loads the stored metadata, drops the bookmark with the given id and saves the result.
    suspend fun removeBookmark(downloadPath: String, bookmarkId: String): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // Missing metadata returns a failure without passing through the catch, so nothing is
            // logged for it.
            val existing = loadExistingMetadata(downloadPath)
                ?: return@withContext Result.failure(IllegalStateException("No metadata found"))

            // An unknown bookmarkId leaves the list unchanged, but updatedAt still advances and
            // the save still runs, so the call reports success.
            val updatedMetadata = existing.copy(
                bookmarks = existing.bookmarks.filter { it.id != bookmarkId },
                updatedAt = PlatformTime.currentTimeMillis()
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
                updatedAt = PlatformTime.currentTimeMillis()
            )

            saveMetadata(downloadPath, updatedMetadata)

            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update bookmark $bookmarkId in $downloadPath", e, "MetadataService")
            Result.failure(e)
        }
    }
}
