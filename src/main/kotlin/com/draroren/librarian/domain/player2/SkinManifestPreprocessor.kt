/*
 * Substitutes "[name]" placeholders in a skin manifest with values from the manifest's top-level
 * "placeholders" object, which is dropped from the output. The tree is walked recursively, and
 * only string primitives are changed. A string that is exactly one known placeholder takes that
 * value whole, with numeric strings turned into numbers. Otherwise each placeholder is replaced as
 * text, and if every value was numeric and the result looks like arithmetic, it is evaluated into
 * a number.
 */
package com.draroren.librarian.domain.player2

import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull

/**
 * Names are letters, digits and underscores, and group 1 captures the name without brackets.
 */
private val placeholderRegex = Regex("\\[([A-Za-z0-9_]+)]")
private val numericLiteralRegex = Regex("[-+]?\\d+(\\.\\d+)?")

fun preprocessSkinManifestJson(
    manifestJson: String,
    json: Json = Json,
): String {
    val manifestElement = json.parseToJsonElement(manifestJson)
    val processed = preprocessSkinManifestElement(manifestElement)
    return json.encodeToString(JsonElement.serializer(), processed)
}

fun preprocessSkinManifestElement(manifestElement: JsonElement): JsonElement {
    // A non-object root is returned unchanged, keeping any placeholder text.
    if (manifestElement !is JsonObject) return manifestElement
    val placeholders = manifestElement["placeholders"] as? JsonObject ?: JsonObject(emptyMap())
    val root = manifestElement.filterKeys { it != "placeholders" }.let(::JsonObject)
    return resolveElement(root, placeholders)
}

private fun resolveElement(element: JsonElement, placeholders: JsonObject): JsonElement {
    return when (element) {
        is JsonObject -> buildJsonObject {
            element.forEach { (key, value) ->
                put(key, resolveElement(value, placeholders))
            }
        }
        is JsonArray -> buildJsonArray {
            element.forEach { child ->
                add(resolveElement(child, placeholders))
            }
        }
        is JsonPrimitive -> resolvePrimitive(element, placeholders)
    }
}

private fun resolvePrimitive(primitive: JsonPrimitive, placeholders: JsonObject): JsonElement {
    if (!primitive.isString) return primitive

    val original = primitive.content
    val matches = placeholderRegex.findAll(original).toList()
    if (matches.isEmpty()) return primitive

    // Preserve non-numeric values for exact placeholders like "[title]"
    val wholeValue = matches.size == 1 && matches[0].range.first == 0 && matches[0].range.last == original.lastIndex
    if (wholeValue) {
        val direct = placeholders[matches[0].groupValues[1]]
        // If the name is unknown, the loop below hits the same missing key and returns the
        // original string.
        if (direct != null) {
            return normalizeDirectPlaceholderValue(direct)
        }
    }

    var resolved = original
    var numericResolution = true
    matches.forEach { match ->
        val placeholderName = match.groupValues[1]
        // One unknown placeholder leaves the whole string untouched, even if others were found.
        val value = placeholders[placeholderName] ?: return primitive
        val replacement = placeholderStringValue(value)
        // replace swaps every copy of the token, so a name repeated in one string is filled on its
        // first match.
        resolved = resolved.replace(match.value, replacement)
        // doubleOrNull also parses string content, so a value of "60" counts as numeric; "[w]*2"
        // with w = "60" gives "60*2", which becomes 120.
        if (numericValue(value) == null) {
            numericResolution = false
        }
    }

    if (numericResolution && isNumericExpression(resolved)) {
        val computed = evaluateNumericExpression(resolved)
        if (computed != null) {
            val asLong = computed.toLong()
            // For example, 120.0 is stored as the whole number 120, while 2.5 stays a double.
            val isWhole = abs(computed - asLong) < 1e-9
            return if (isWhole) JsonPrimitive(asLong) else JsonPrimitive(computed)
        }
    }

    return JsonPrimitive(resolved)
}

private fun placeholderStringValue(element: JsonElement): String {
    return when (element) {
        is JsonPrimitive -> element.content
        JsonNull -> "null"
        else -> element.toString()
    }
}

private fun normalizeDirectPlaceholderValue(element: JsonElement): JsonElement {
    val primitive = element as? JsonPrimitive ?: return element
    if (!primitive.isString) return primitive

    val raw = primitive.content.trim()
    // Only plain decimals qualify, so "1e3" or ".5" stay strings.
    if (!raw.matches(numericLiteralRegex)) return primitive
    val n = raw.toDoubleOrNull() ?: return primitive
    val asLong = n.toLong()
    val isWhole = abs(n - asLong) < 1e-9
    return if (isWhole) JsonPrimitive(asLong) else JsonPrimitive(n)
}

private fun numericValue(element: JsonElement): Double? {
    val primitive = element as? JsonPrimitive ?: return null
    return primitive.doubleOrNull
}

private fun isNumericExpression(expression: String): Boolean {
    val normalized = expression.trim()
    if (normalized.isEmpty()) return false
    // Only the characters are checked, not the syntax, so "1+*2" passes here and is rejected by
    // the parser.
    return normalized.all { char ->
        char.isDigit() || char.isWhitespace() || char in ".+-*/()"
    }
}

private fun evaluateNumericExpression(expression: String): Double? {
    // Any parser exception gives null, and the caller then keeps the substituted text.
    return runCatching { NumericExpressionParser(expression).parse() }.getOrNull()
}
