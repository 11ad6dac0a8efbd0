package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so a rename alters previously serialized values.
 */
@Serializable
enum class WidgetColorSource {
    SKIN_THEME,  // Use current app theme colors
    PALETTE,     // Use widget color palette
}
