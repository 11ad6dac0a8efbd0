/*
 * Holds one shared Json configuration for encoding and decoding LibrarianMetadata and
 * LibraryCache. Output is pretty-printed with defaults included, while decoding accepts unknown
 * keys and lenient syntax.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.LibraryCache
import kotlinx.serialization.json.Json

object LibrarianJsonSerializer {
    /**
     * This is public so other code can reuse the same settings; ignoreUnknownKeys lets files
     * carrying extra preserved keys still decode.
     */
    val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    fun encodeMetadata(metadata: LibrarianMetadata): String {
        return json.encodeToString(LibrarianMetadata.serializer(), metadata)
    }

    fun decodeMetadata(jsonString: String): LibrarianMetadata {
        return json.decodeFromString(LibrarianMetadata.serializer(), jsonString)
    }

    fun encodeCache(cache: LibraryCache): String {
        return json.encodeToString(LibraryCache.serializer(), cache)
    }

    fun decodeCache(jsonString: String): LibraryCache {
        return json.decodeFromString(LibraryCache.serializer(), jsonString)
    }
}
