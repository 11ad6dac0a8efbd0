package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.compositionLocalOf

/**
 * Defaults to null, so readers outside a provider must handle a missing state.
 */
val LocalCurrentGalleryImage = compositionLocalOf<CurrentGalleryImageState?> { null }
