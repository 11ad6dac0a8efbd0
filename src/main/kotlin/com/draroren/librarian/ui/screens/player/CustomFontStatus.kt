package com.draroren.librarian.ui.screens.player

/**
 * Status of a Google Font loading attempt.
 */
internal sealed class CustomFontStatus {
    /**
     * Idle and Loading carry no data, so single shared objects suffice.
     */
    object Idle : CustomFontStatus()
    object Loading : CustomFontStatus()
    data class Success(val name: String) : CustomFontStatus()
    data class Error(val reason: GoogleFontLoadFailureReason) : CustomFontStatus()
}
