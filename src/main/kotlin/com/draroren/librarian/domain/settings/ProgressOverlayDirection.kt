/*
 * Serializable enum whose two constants, HORIZONTAL and VERTICAL, serialize by name.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ProgressOverlayDirection {
    HORIZONTAL,
    VERTICAL,
}
