package com.draroren.librarian.domain.local

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Write the `librarian-combined-into.json` marker into [sourceDir], recording
 * the combined book directory and the source book's tags as JSON.
 */
internal suspend fun LocalLibraryCombiner.writeCombinedMarker(contentPath: String, sourceDir: String, userTags: List<String>) {
    val markerJson = buildJsonObject {
        put("combinedBookDir", contentPath)
        put("userTags", JsonArray(userTags.map(::JsonPrimitive)))
    }.toString()
    fileOps.writeFile(sourceDir, "librarian-combined-into.json", markerJson.encodeToByteArray())
}

/** The source book's tags kept in its combined-into marker; none when the marker has no tags. */
internal suspend fun LocalLibraryCombiner.readCombinedMarkerTags(sourceDir: String): List<String> =
    fileOps.readFile(sourceDir, "librarian-combined-into.json")?.decodeToString()
        ?.let { Json.parseToJsonElement(it).jsonObject["userTags"]?.jsonArray?.map { tag -> tag.jsonPrimitive.content } }
        .orEmpty()
