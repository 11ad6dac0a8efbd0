/*
 * Turns DSL size or position text into either a literal integer or one of several symbolic
 * keywords. fromString normalises the text, tests the keywords and the "max minus N" pattern, then
 * falls back to reading a plain integer, yielding 0 when that fails.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Flexible integer for DSL values like "max-3", "max", "auto", "line".
 */
@Serializable
sealed class FlexibleInt {
    @Serializable
    data class Value(val value: Int) : FlexibleInt()

    @Serializable
    object Auto : FlexibleInt()

    @Serializable
    object Max : FlexibleInt()

    @Serializable
    data class MaxMinus(val minus: Int) : FlexibleInt()

    @Serializable
    object Line : FlexibleInt()

    @Serializable
    object Top : FlexibleInt()
    @Serializable
    object Bottom : FlexibleInt()
    @Serializable
    object Center : FlexibleInt()

    /** Concrete int for [Value]; every symbolic form resolves to 0. */
    fun toInt(): Int = when (this) {
        is Value -> value
        is Auto -> 0
        is Max -> 0
        is MaxMinus -> 0
        is Line -> 0
        is Top -> 0
        is Bottom -> 0
        is Center -> 0
    }

    companion object {
        /**
         * Spaces may surround the minus sign; matches() must cover the whole normalised string.
         */
        private val maxMinusRegex = Regex("""max\s*-\s*(\d+)""")

        fun fromString(str: String): FlexibleInt {
            // Keyword tests use this form, so "Auto " becomes Auto.
            val lower = str.lowercase().trim()
            return when {
                lower == "auto" -> Auto
                lower == "max" -> Max
                lower == "line" -> Line
                // "MAX - 3" gives MaxMinus(3); digits too large for Int give MaxMinus(0).
                maxMinusRegex.matches(lower) -> MaxMinus(maxMinusRegex.find(lower)?.groupValues?.get(1)?.toIntOrNull() ?: 0)
                lower == "top" -> Top
                lower == "bottom" -> Bottom
                lower == "center" -> Center
                else -> Value(str.toIntOrNull() ?: 0)
            }
        }
    }
}
