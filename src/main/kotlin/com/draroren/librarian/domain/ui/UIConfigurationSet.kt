package com.draroren.librarian.domain.ui

/**
 * Preset groups of player UI settings.
 */
enum class UIConfigurationSet {
    MINIMALIST,
    MAXIMALIST,
    DRIVE_MODE,
    CUSTOM,
}
