/*
 * Outcome of a Google font load: either a usable FontFamily, or the reason the load failed.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.text.font.FontFamily

sealed class GoogleFontLoadResult {
    data class Success(val family: FontFamily) : GoogleFontLoadResult()
    data class Failure(val reason: GoogleFontLoadFailureReason) : GoogleFontLoadResult()
}
