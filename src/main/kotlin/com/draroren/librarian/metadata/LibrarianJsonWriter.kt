package com.draroren.librarian.metadata

import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.util.PlatformTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Shared utility for writing extracted audiobook metadata to librarian.json files.
 */
object LibrarianJsonWriter {
    private val json =
        Json {
            prettyPrint = true
            encodeDefaults = false
        }

    /**
     * Merge extracted metadata with an existing librarian.json file.
     * File beats extraction: existing data is never overwritten (only new fields are added).
     *
     * @param existing Raw JSON string of existing librarian.json (may be null for new file)
     * @param metadata Extracted metadata to merge
     * @return Merged JSON string for writing
     */
    fun merge(
        existing: String?,
        metadata: SharedMetadataExtractor.ExtractedMetadata,
    ): String {
        // Parse existing or start empty
        val existingRoot =
            existing?.let {
                // A blank, unparseable or non-object file is treated as empty, so the result holds
                // only the extracted data.
                if (it.isBlank()) {
                    null
                } else {
                    try {
                        json.parseToJsonElement(it) as? JsonObject
                    } catch (_: Throwable) {
                        null
                    }
                }
            }
                ?: JsonObject(emptyMap())

        // Get existing book section or create new
        val existingBook = existingRoot["book"] as? JsonObject ?: JsonObject(emptyMap())

        // Create new book section with extracted data
        val newBook = createBookObject(metadata)

        // Merge: existing data takes precedence
        val mergedBook =
            JsonObject(
                existingBook.toMutableMap().apply {
                    // Old beats new - only add fields that don't already exist
                    putAll(newBook.filterKeys { it !in this })
                },
            )

        // Build final structure - construct new root with merged book
        val updatedRoot =
            JsonObject(
                existingRoot.toMutableMap().apply {
                    // Other top-level keys are kept as they are; only the book section is replaced
                    // by the merged one.
                    put("book", mergedBook)

                    // Add extraction metadata if not already present
                    if (this["extractedAt"] == null) {
                        // Set only once, so running extraction again keeps the first extraction
                        // time.
                        put("extractedAt", JsonPrimitive(PlatformTime.currentTimeMillis()))
                    }
                    // Unlike book fields, these two are overwritten on every merge.
                    put("extractedBy", JsonPrimitive("Librarian2-SharedMetadataExtractor"))
                    put("extractedFrom", JsonPrimitive(metadata.source.name))
                },
            )

        return json.encodeToString(JsonObject.serializer(), updatedRoot)
    }

    /**
     * Create a JsonObject from extracted metadata.
     */
    fun createBookObject(metadata: SharedMetadataExtractor.ExtractedMetadata): JsonObject =
        buildJsonObject {
            metadata.title?.let { put("title", JsonPrimitive(it)) }
            metadata.author?.let { put("author", JsonArray(listOf(JsonPrimitive(it)))) }
            metadata.series?.let {
                // Series is always written as an array, whether or not seriesNumber is known;
                // seriesNumber is written on its own below.
                put("series", JsonArray(listOf(JsonPrimitive(it))))
            }
            metadata.seriesNumber?.let { put("seriesNumber", JsonPrimitive(it)) }
            metadata.narrator?.let { put("narrator", JsonArray(listOf(JsonPrimitive(it)))) }
            metadata.description?.let { put("description", JsonPrimitive(it)) }
            metadata.publishedYear?.let {
                put("publishedYear", JsonPrimitive(it))
                // Only the year is known, so the date is fixed to 1 January, e.g. 2005 gives
                // "2005-01-01".
                put("releaseDate", JsonPrimitive("$it-01-01"))
            }
            // e.g. 5400 seconds gives a duration of 5400 and a runtime of 90.
            metadata.duration?.let {
                // Duration is stored in seconds internally
                put("duration", JsonPrimitive(it))
                // Also provide runtime in minutes
                put("runtime", JsonPrimitive(it / 60))
            }
            // An empty list writes no genre key, so merging never adds an empty array.
            if (metadata.genres.isNotEmpty()) {
                put("genre", JsonArray(metadata.genres.map { JsonPrimitive(it) }))
            }
            metadata.coverUrl?.let { put("coverUrl", JsonPrimitive(it)) }
            metadata.rating?.let { put("rating", JsonPrimitive(it)) }
        }
}
