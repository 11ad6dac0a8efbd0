package com.draroren.librarian.domain.community

/**
 * What the current community library is allowed to do. [direct] implies
 * [enabled].
 */
data class MessagingCapabilities(
    val enabled: Boolean = false,
    val direct: Boolean = false,
) {
    companion object {
        val NONE = MessagingCapabilities()

        /** Derives capabilities from a raw feature token list. */
        fun fromTokens(tokens: Collection<String>): MessagingCapabilities {
            // DIRECT_MESSAGING without MESSAGING is ignored, so direct always implies enabled; a
            // list holding only DIRECT_MESSAGING gives NONE.
            val enabled = "MESSAGING" in tokens
            return MessagingCapabilities(
                enabled = enabled,
                direct = enabled && "DIRECT_MESSAGING" in tokens,
            )
        }
    }
}
