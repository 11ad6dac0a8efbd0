package com.draroren.librarian.domain.metadata

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class MetadataService(
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    private fun parseStringOrJsonArray(value: String): List<String> {
        return try {
            // This local shadows the configured property, so the default strict Json parses here.
            val json = Json.parseToJsonElement(value)
            if (json is JsonArray) {
                json.mapNotNull { it as? JsonPrimitive }.mapNotNull { it.contentOrNull }.filter { it.isNotBlank() }
            } else {
                // Valid JSON that is not an array, such as a number or a quoted string, is
                // returned as the raw text, quotes included.
                listOf(value)
            }
        } catch (_: Exception) {
            // Text that doesn't parse as JSON is split on commas: "A, B," gives ["A", "B"].
            value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        }
    }

    private fun parseStringOrJsonObjectToMap(
        value: String,
        fallbackNumber: String?
    ): Map<String, String>? {
        return try {
            val json = Json.parseToJsonElement(value)
            if (json is JsonObject) {
                // Only the first entry of an object is used. An empty object yields null.
                val (key, numberElement) = json.entries.firstOrNull() ?: return null
                // A number inside the object takes precedence over fallbackNumber.
                val number = (numberElement as? JsonPrimitive)?.contentOrNull
                if (key.isNotBlank() && !number.isNullOrBlank()) {
                    mapOf(key to number)
                } else if (key.isNotBlank() && !fallbackNumber.isNullOrBlank()) {
                    mapOf(key to fallbackNumber)
                } else {
                    null
                }
            } else if (value.isNotBlank() && !fallbackNumber.isNullOrBlank()) {
                mapOf(value to fallbackNumber)
            } else {
                null
            }
        } catch (_: Exception) {
            if (value.isNotBlank() && !fallbackNumber.isNullOrBlank()) {
                mapOf(value to fallbackNumber)
            } else {
                null
            }
        }
    }

    // Tries the title patterns in order and returns (series name, book number).
    private fun parseSeriesFromTitle(title: String?): Pair<String?, String?> {
        if (title.isNullOrBlank()) return null to null
        val normalized = title.trim()

        // Patterns run from most to least specific, and the first match wins. This one needs a
        // prefix ending in a colon: "Saga: Dune, Book 2" gives ("Dune", "2").
        val primary = Regex("^.*?:\\s*(.+?),\\s*Book\\s*(\\d+)", RegexOption.IGNORE_CASE)
        val primaryMatch = primary.find(normalized)
        if (primaryMatch != null) {
            return primaryMatch.groupValues[1].trim() to primaryMatch.groupValues[2].trim()
        }

        val parenthetical = Regex("^.*?:\\s*(.+?)\\s*\\(Book\\s*(\\d+)\\)", RegexOption.IGNORE_CASE)
        val parentheticalMatch = parenthetical.find(normalized)
        if (parentheticalMatch != null) {
            return parentheticalMatch.groupValues[1].trim() to parentheticalMatch.groupValues[2].trim()
        }

        val hashStyle = Regex("^.*?:\\s*(.+?)\\s*[#-]\\s*(\\d+)", RegexOption.IGNORE_CASE)
        val hashMatch = hashStyle.find(normalized)
        if (hashMatch != null) {
            return hashMatch.groupValues[1].trim() to hashMatch.groupValues[2].trim()
        }

        // Only this last pattern works without a colon: "Dune, Book 2" gives ("Dune", "2").
        val fallback = Regex("(.+?),\\s*Book\\s*(\\d+)", RegexOption.IGNORE_CASE)
        val fallbackMatch = fallback.find(normalized)
        if (fallbackMatch != null) {
            return fallbackMatch.groupValues[1].trim() to fallbackMatch.groupValues[2].trim()
        }

        return null to null
    }

    private fun JsonObject.findNonBlankString(key: String): String? {
        // jsonPrimitive throws for an object or array value. JSON null gives null.
        val value = this[key]?.jsonPrimitive?.contentOrNull
        return value?.takeIf { it.isNotBlank() }
    }

    private companion object {
        val ISO_8601_FORMATS = arrayOf(
            SimpleDateFormat("yyyy-MM-dd", Locale.US),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        ).onEach { it.timeZone = TimeZone.getTimeZone("UTC") }
    }
}
