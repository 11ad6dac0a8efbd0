/*
 * Declares three fixed modes, DEFAULT, TALL_MARKER and NO_MARKER, carrying no data or behavior.
 */
package com.draroren.librarian.ui.components

enum class ProgressBarMode {
    DEFAULT,
    TALL_MARKER,
    NO_MARKER,
}
