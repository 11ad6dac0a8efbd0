package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * Clock-format preference. TWELVE_HOUR/TWENTY_FOUR_HOUR force a format;
 * AUTO leaves the choice to the default behavior.
 */
@Serializable
enum class TimeFormatPreference {
    /**
     * Serialized by constant name, so renaming an entry breaks stored settings.
     */
    AUTO,
    TWELVE_HOUR,
    TWENTY_FOUR_HOUR,
}
