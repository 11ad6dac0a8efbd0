package com.draroren.librarian.domain.local

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Marker file written into a split book's source folder, listing the
 * source files claimed by the split.
 */
object SplitFileMarker {
    const val FILENAME = ".split-files.json"

    @Serializable
    private data class Payload(
        val claimedFiles: List<String> = emptyList(),
    )

    /**
     * Extra keys in a marker are ignored, so the file still parses instead of reading as empty.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Claimed filenames from a marker file's contents; empty on null,
     * blank, or unparseable input.
     */
    fun parse(content: String?): Set<String> {
        if (content.isNullOrBlank()) return emptySet()
        return runCatching { json.decodeFromString<Payload>(content).claimedFiles.toSet() }
            .getOrDefault(emptySet())
    }

    /**
     * Names are sorted so that equal sets always serialize to identical text.
     */
    fun serialize(claimedFiles: Set<String>): String =
        json.encodeToString(Payload(claimedFiles = claimedFiles.sorted()))
}
