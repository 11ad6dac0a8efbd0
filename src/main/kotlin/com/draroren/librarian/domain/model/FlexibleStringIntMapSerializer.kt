package com.draroren.librarian.domain.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Decodes a JSON object of string keys to ints, accepting numbers or numeric strings as values
 * and skipping entries that are neither. An empty array decodes to an empty map; anything else,
 * or a non-JSON decoder, gives null.
 */
internal object FlexibleStringIntMapSerializer : KSerializer<Map<String, Int>?> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("FlexibleStringIntMap")

    override fun deserialize(decoder: Decoder): Map<String, Int>? {
        // Decoding needs the raw JSON tree, so any other format yields null instead of throwing.
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonArray -> if (element.isEmpty()) emptyMap() else null
            is JsonObject ->
                element.entries.mapNotNull { (key, value) ->
                    val primitive = value as? JsonPrimitive ?: return@mapNotNull null
                    // intOrNull reads bare numbers and content.toIntOrNull reads quoted digits
                    // such as "42"; fractions, out-of-range values and JSON null fail both and are
                    // skipped.
                    val number = primitive.intOrNull ?: primitive.content.toIntOrNull()
                    number?.let { key to it }
                }.toMap()
            else -> null
        }
    }

    override fun serialize(encoder: Encoder, value: Map<String, Int>?) {
        // Encoding writes numbers unquoted, so a map read from "42" strings is written back as 42.
        if (value == null) encoder.encodeNull()
        else encoder.encodeSerializableValue(
            MapSerializer(String.serializer(), Int.serializer()),
            value,
        )
    }
}
