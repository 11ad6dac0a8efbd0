/*
 * Builds pretty-printed JSON for a LibrarianMetadata by serializing the update and overlaying it
 * on previously stored JSON text. Keys the metadata type does not declare are carried over from
 * the old text. Matched fields that the update leaves empty also keep their old values. Missing or
 * unparseable existing JSON is replaced by the update alone.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.LibrarianMetadata
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object LibrarianJsonMerge {
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    private val matchedKeys = setOf(
        "matchedTitle",
        "matchedAuthor",
        "matchedSeriesName",
        "matchedSeriesNumber",
        "matchedCoverUrl",
        "matchedGenres",
    )

    /**
     * These are element names from the serializer descriptor, computed once on first use; any
     * stored key outside this set counts as unknown and is always kept.
     */
    private val knownKeys: Set<String> by lazy {
        val descriptor = LibrarianMetadata.serializer().descriptor
        (0 until descriptor.elementsCount).map { descriptor.getElementName(it) }.toSet()
    }

    fun merge(existingJson: String?, updated: LibrarianMetadata): String {
        // Text that fails to parse, or whose root is not an object, becomes null, so the update is
        // written alone.
        val existingObject = existingJson?.let { raw ->
            runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
        }
        val updatedObject = json.encodeToJsonElement(LibrarianMetadata.serializer(), updated).jsonObject

        val merged: JsonObject = if (existingObject == null) {
            JsonObject(updatedObject)
        } else {
            // Keep unknown keys, and matched values the update left empty
            val preserved = existingObject.filter { (key, value) ->
                if (key !in knownKeys) return@filter true
                // A known key survives only if it is a matched key, empty in the update and
                // non-empty before; e.g. old matchedTitle "X" with an updated "" keeps "X".
                key in matchedKeys && isEmptyValue(updatedObject[key]) && !isEmptyValue(value)
            }
            // The preserved map is added last, so its values override the update's for any shared
            // key.
            JsonObject(updatedObject + preserved)
        }

        return json.encodeToString(JsonObject.serializer(), merged)
    }

    private fun isEmptyValue(element: JsonElement?): Boolean {
        // Strings of length zero, empty arrays and null count as empty; numbers, booleans and
        // objects never do.
        if (element == null || element is JsonNull) return true
        return when (element) {
            is JsonArray -> element.isEmpty()
            is JsonPrimitive -> element.isString && element.content.isEmpty()
            else -> false
        }
    }
}
