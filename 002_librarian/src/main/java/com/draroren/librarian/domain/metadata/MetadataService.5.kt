package com.draroren.librarian.domain.metadata

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.domain.model.CharacterInfo
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.NoteInfo
import com.draroren.librarian.domain.model.PlaybackProgress
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class MetadataService(
) {
    /**
     * Update only the progress field in an existing librarian.json.
     * If librarian.json doesn't exist yet, this is a no-op.
     */
    suspend fun updateProgressInJson(contentPath: String, progress: PlaybackProgress?) {
        // Unlike the notes and characters updaters, this neither switches dispatcher nor reports
        // the outcome: failures are only logged, so callers cannot tell a write failed.
        try {
            val existing = loadExistingMetadata(contentPath) ?: return
            // The copy keeps every other loaded field and refreshes updatedAt, even when progress
            // is null.
            val updated = existing.copy(
                progress = progress,
                updatedAt = PlatformTime.currentTimeMillis()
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
                updatedAt = PlatformTime.currentTimeMillis()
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
                updatedAt = PlatformTime.currentTimeMillis()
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
}
