package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.LibrarianMetadata
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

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
    }
) {

    suspend fun getOrGenerateMetadata(
        bookId: Int, 
        contentPath: String, 
        serverBook: Book? = null,
        forceRegenerate: Boolean = false
    ): Result<LibrarianMetadata> = withContext(Dispatchers.Default) {

        try {
            // Step 1: Check if metadata exists locally
            if (!forceRegenerate) {
                val existingMetadata = loadExistingMetadata(contentPath = contentPath)
                if (existingMetadata != null) {
                    // Stored metadata is returned as is, without analysis or saving;
                    // forceRegenerate bypasses this.
                    return@withContext Result.success(existingMetadata)
                }
            }

            // Step 2: Determine content type
            val contentInfo = analyzeContent(path = contentPath)
            
            // Step 3: Create/update metadata file
            val metadata = createMetadata(
                bookId = bookId,
                contentPath = contentPath,
                serverBook = serverBook,
                contentInfo = contentInfo
            )

            // Step 4: Save metadata to file
            saveMetadata(bookId = bookId, metadata = metadata, contentPath = contentPath)
            
            Result.success(metadata)
            
        } catch (e: Exception) {
            // Errors from analysis, creation or saving are returned as a failure, not thrown.
            Result.failure(e)
        }
    }

    private suspend fun loadExistingMetadata(contentPath: String): LibrarianMetadata? {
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

}
