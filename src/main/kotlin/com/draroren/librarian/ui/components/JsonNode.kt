/*
 * Sealed subtypes model each kind of parsed JSON value, so a `when` over JsonNode can cover every
 * case.
 */
package com.draroren.librarian.ui.components

import kotlin.Pair

/**
 * A parsed JSON document.
 */
sealed class JsonNode {
    /**
     * A list of pairs, not a map, keeps key order and any repeated keys.
     */
    data class ObjectNode(val entries: List<Pair<String, JsonNode>>) : JsonNode()
    data class ArrayNode(val items: List<JsonNode>) : JsonNode()
    data class StringValue(val value: String) : JsonNode()
    /**
     * The number stays as text, so no conversion can lose precision.
     */
    data class NumberValue(val value: String) : JsonNode()
    data class BooleanValue(val value: Boolean) : JsonNode()
    data object NullValue : JsonNode()
    data class RawValue(val value: String) : JsonNode()
}
