package com.draroren.librarian.domain.player2

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * Custom serializer for Double to handle floats from XML that may be wrapped as strings.
 * Parses numeric strings to Double values.
 */
object FlexibleDoubleSerializer : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleDouble", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double {
        return when (decoder) {
            is JsonDecoder -> {
                // Accepts both 2.5 and "2.5" from JSON, since only the primitive's text content is
                // parsed.
                val element = decoder.decodeJsonElement()
                // Throws if the value is an object or array. JSON null has content "null", which
                // fails to parse and also throws.
                val primitive = element.jsonPrimitive
                
                // Try to parse as double
                primitive.content.toDoubleOrNull()
                    ?: throw IllegalArgumentException("Unable to parse '${primitive.content}' as Double")
            }
            else -> {
                // Decoders other than JSON get no string fallback, so a quoted number fails here.
                decoder.decodeDouble()
            }
        }
    }

    override fun serialize(encoder: Encoder, value: Double) {
        encoder.encodeDouble(value)
    }
}
