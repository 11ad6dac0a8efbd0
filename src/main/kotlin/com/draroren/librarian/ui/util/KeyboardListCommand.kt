/*
 * Keyboard scroll commands: line or page steps, or a jump to either end.
 */
package com.draroren.librarian.ui.util

enum class KeyboardListCommand {
    LINE_BACKWARD,
    LINE_FORWARD,
    PAGE_BACKWARD,
    PAGE_FORWARD,
    START,
    END,
}
