package com.draroren.librarian.domain.player2

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Custom serializer for FlexibleInt to handle numbers, strings, and invalid tokens.
 * Invalid tokens are mapped to sensible defaults.
 */
object FlexibleIntSerializer : KSerializer<FlexibleInt> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleInt", PrimitiveKind.STRING)

    /**
     * Plain numbers are written as ints and keywords as strings. For example, MaxMinus with minus
     * 10 is written as "max-10".
     */
    override fun serialize(encoder: Encoder, value: FlexibleInt) {
        when (value) {
            is FlexibleInt.Value -> encoder.encodeInt(value.value)
            is FlexibleInt.Auto -> encoder.encodeString("auto")
            is FlexibleInt.Line -> encoder.encodeString("line")
            is FlexibleInt.Max -> encoder.encodeString("max")
            is FlexibleInt.MaxMinus -> encoder.encodeString("max-${value.minus}")
            is FlexibleInt.Top -> encoder.encodeString("top")
            is FlexibleInt.Bottom -> encoder.encodeString("bottom")
            is FlexibleInt.Center -> encoder.encodeString("center")
        }
    }

    override fun deserialize(decoder: Decoder): FlexibleInt {
        // Try to decode as a JSON element first (works for both numbers and strings)
        return if (decoder is JsonDecoder) {
            val element = decoder.decodeJsonElement()
            when (element) {
                is JsonPrimitive -> {
                    // Try as number first
                    element.intOrNull?.let { return FlexibleInt.Value(it) }
                    
                    // Try as string
                    FlexibleInt.fromString(element.content)
                }
                else -> FlexibleInt.Value(0)
            }
        } else {
            // Fallback for other decoders
            try {
                FlexibleInt.Value(decoder.decodeInt())
            } catch (e: Exception) {
                // Reached only when decodeInt throws. The token is then read again as a string and
                // parsed as a keyword.
                FlexibleInt.fromString(decoder.decodeString())
            }
        }
    }
}
