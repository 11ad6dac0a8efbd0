/*
 * Declares four severity levels, INFO through CRITICAL, in that ordinal order.
 */
package com.draroren.librarian.ui.screens.player

enum class ErrorSeverity {
    INFO,
    WARNING,
    ERROR,
    CRITICAL
}
