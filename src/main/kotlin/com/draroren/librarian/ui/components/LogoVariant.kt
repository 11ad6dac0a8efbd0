package com.draroren.librarian.ui.components

/**
 * Logo variant types
 */
enum class LogoVariant {
    Light,
    Dark,
    Auto,
    Default
}
