/*
 * Converts skin manifests to and from JSON with two-space indentation, using one shared Json
 * instance.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

object SkinSerializer {
    
    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        // Fields equal to their defaults are left out of the output, and unknown input keys are
        // skipped instead of failing.
        encodeDefaults = false
        ignoreUnknownKeys = true
    }

    fun toJson(manifest: SkinManifest): String {
        return json.encodeToString(SkinManifest.serializer(), manifest)
    }

    fun fromJson(text: String): Result<SkinManifest> {
        // Errors from preprocessing or decoding come back as a failed Result rather than being
        // thrown.
        return runCatching {
            val preprocessed = preprocessSkinManifestJson(text, json)
            json.decodeFromString(SkinManifest.serializer(), preprocessed)
        }
    }
    
}
