package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * How the user triggers voice input.
 */
@Serializable
enum class VoiceInputTrigger {
    /**
     * Serialized by name, so renaming a constant changes the encoded value.
     */
    LONG_PRESS,

    BUTTON,

    NONE,
}
