/*
 * Serializable font size choices, each with a Float scale where DEFAULT is 1.0.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
enum class FontSizePreference(val scale: Float) {
    SMALL(0.85f),
    DEFAULT(1.0f),
    LARGE(1.15f),
    EXTRA_LARGE(1.3f),
    HUGE(1.45f),
}
