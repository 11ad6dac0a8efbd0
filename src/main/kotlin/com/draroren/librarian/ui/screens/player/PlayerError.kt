package com.draroren.librarian.ui.screens.player

// An error shown on the player screen.
data class PlayerError(
    val message: String,
    val severity: ErrorSeverity = ErrorSeverity.ERROR,
    val isRetryable: Boolean = false,
    val errorCode: String? = null,
)
