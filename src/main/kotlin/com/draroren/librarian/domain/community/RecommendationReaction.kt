/*
 * Maps each reaction kind to the string it uses on the wire.
 */
package com.draroren.librarian.domain.community

enum class RecommendationReaction(
    val wireValue: String
) {
    THANKS("thanks"),
    QUEUED("queued"),
    LOVED("loved"),
    NOT_FOR_ME("not_for_me"),
    ;

    companion object {
        /**
         * Case-sensitive exact match on wireValue; null or unknown input gives null.
         */
        fun fromWire(value: String?): RecommendationReaction? =
            entries.firstOrNull { it.wireValue == value }
    }
}
