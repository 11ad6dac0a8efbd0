/*
 * Masks credential-looking values in HTTP headers, URL query strings and text bodies. Every entry
 * point asks isSensitiveName, which decides by the normalized name alone and never looks at the
 * value. redactText first tries a lenient JSON parse and rebuilds objects and arrays through
 * redactJson. When parsing fails or yields a bare primitive, it falls back to two regex passes
 * over the raw text.
 */
package com.draroren.librarian.domain.debug

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Redacts likely credentials from headers, URLs and text bodies. */
object SensitiveDataRedactor {
    const val REDACTED_VALUE = "[REDACTED]"

    private val json = Json { isLenient = true }

    private val sensitiveNameParts = listOf(
        "token",
        "secret",
        "password",
        "apikey",
        "authorization",
        "cookie",
    )

    private val sensitiveExactNames = setOf("code", "key", "session")

    /**
     * Group 1 is the quoted key, colon and opening quote, group 2 is the bare key and group 3 is
     * the closing quote, so a match can be rebuilt around the masked value; the value ends at the
     * next double quote.
     */
    private val jsonKeyValuePattern =
        Regex("(\"([A-Za-z0-9_-]+)\"\\s*:\\s*\")[^\"]*(\")")
    /**
     * Matches name=value pairs, optionally with a quoted value, where the value stops at an
     * ampersand, whitespace, a quote or a comma; for example, a=1&token=abc becomes
     * a=1&token=[REDACTED].
     */
    private val formKeyValuePattern =
        Regex("(([A-Za-z0-9_-]+)=\"?)[^&\\s\",]+")

    fun redactHeaders(headers: Map<String, String>): Map<String, String> =
        headers.mapValues { (name, value) ->
            if (isSensitiveName(name)) REDACTED_VALUE else redactText(value)
        }

    fun redactUrl(url: String): String {
        val queryStart = url.indexOf('?')
        if (queryStart < 0) return url

        val fragmentStart = url.indexOf('#', startIndex = queryStart)
        val prefix = url.substring(0, queryStart + 1)
        val query = url.substring(
            queryStart + 1,
            if (fragmentStart >= 0) fragmentStart else url.length,
        )
        val fragment = if (fragmentStart >= 0) url.substring(fragmentStart) else ""

        val redactedQuery = query.split('&').joinToString("&") { parameter ->
            val separator = parameter.indexOf('=')
            val encodedName = if (separator >= 0) parameter.substring(0, separator) else parameter
            // Names are compared as they appear in the URL, without percent-decoding, and a
            // sensitive bare name such as token gains =[REDACTED]; for example, /p?a=1&token=x#f
            // becomes /p?a=1&token=[REDACTED]#f.
            if (isSensitiveName(encodedName)) "$encodedName=$REDACTED_VALUE" else parameter
        }
        return prefix + redactedQuery + fragment
    }

    fun redactBody(body: String?): String? = body?.let(::redactText)

    fun redactText(value: String): String {
        // Structured JSON is redacted key by key; anything else falls back to pattern matching.
        runCatching {
            val parsed = json.parseToJsonElement(value)
            if (parsed is JsonObject || parsed is JsonArray) {
                json.encodeToString(JsonElement.serializer(), redactJson(parsed))
            } else {
                null
            }
        }
            .getOrNull()
            ?.let { return it }

        return value
            .replace(jsonKeyValuePattern) { match ->
                if (isSensitiveName(match.groupValues[2])) {
                    "${match.groupValues[1]}$REDACTED_VALUE${match.groupValues[3]}"
                } else {
                    match.value
                }
            }
            .replace(formKeyValuePattern) { match ->
                if (isSensitiveName(match.groupValues[2])) {
                    "${match.groupValues[1]}$REDACTED_VALUE"
                } else {
                    match.value
                }
            }
    }

    private fun redactJson(element: JsonElement): JsonElement =
        when (element) {
            is JsonObject -> JsonObject(
                element.mapValues { (name, value) ->
                    if (isSensitiveName(name)) {
                        JsonPrimitive(REDACTED_VALUE)
                    } else {
                        redactJson(value)
                    }
                },
            )
            is JsonArray -> JsonArray(element.map(::redactJson))
            else -> element
        }

    internal fun isSensitiveName(name: String): Boolean {
        // Hyphens and underscores are dropped, so X-Api-Key becomes xapikey and matches the apikey
        // part; the exact set catches short names like key without flagging monkey, which contains
        // none of the parts.
        val normalized = name.lowercase(Locale.ROOT).filter { it != '-' && it != '_' }
        if (normalized in sensitiveExactNames) return true
        return sensitiveNameParts.any(normalized::contains)
    }
}
