package com.draroren.librarian.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Utility functions for common validation patterns
 */

/**
 * Extracts a user-friendly validation error message from a JSON response body.
 * Tries common field names: message, error, errors, and any nested errors.
 */
fun extractFirstValidationError(responseText: String?): String? {
    // Null or blank bodies return null without parsing.
    if (responseText.isNullOrBlank()) return null
    return try {
        val json = Json.parseToJsonElement(responseText)
        when (json) {
            is JsonObject -> findValidationMessage(json)
            is JsonArray -> {
                // Array of error objects or strings
                for (element in json) {
                    val msg = when (element) {
                        is JsonObject -> findValidationMessage(element)
                        is JsonPrimitive -> element.contentOrNull?.takeIf { it.isNotBlank() }
                        else -> null
                    }
                    // Elements are tried in order; the first non-blank message wins.
                    if (msg != null) return msg
                }
                null
            }
            is JsonPrimitive -> json.contentOrNull?.takeIf { it.isNotBlank() }
        }
    } catch (e: Exception) {
        // Malformed JSON yields null. So does a non-primitive under "message" or "error", since
        // jsonPrimitive throws there.
        null
    }
}

private fun findValidationMessage(obj: JsonObject): String? {
    // Direct message/error fields
    obj["message"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it }
    obj["error"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it }

    // errors object: { "errors": { "email": ["..."], "password": ["..."] } }
    obj["errors"]?.let { errors ->
        when (errors) {
            is JsonObject -> {
                for ((_, value) in errors) {
                    extractMessageFromValue(value)?.let { return it }
                }
            }
            else -> extractMessageFromValue(errors)?.let { return it }
        }
    }

    // Fallback: first non-blank message among the object's values
    for ((_, value) in obj) {
        // Scans every value again, including ones already tried, and recurses into nested objects.
        extractMessageFromValue(value)?.let { return it }
    }
    return null
}

/**
 * An array contributes only its first element: {"email":["","Taken"]} yields null for email, and
 * the search moves on.
 */
private fun extractMessageFromValue(element: JsonElement): String? = when (element) {
    is JsonPrimitive -> element.contentOrNull?.takeIf { it.isNotBlank() }
    is JsonArray -> element.firstOrNull()?.let { extractMessageFromValue(it) }
    is JsonObject -> findValidationMessage(element)
}
