/*
 * Shares the path of the gallery image currently shown through composition, so readers recompose
 * whenever update changes it.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CurrentGalleryImageState {
    var currentPath by mutableStateOf<String?>(null)
        private set

    fun update(path: String?) {
        currentPath = path
    }
}

/**
 * Defaults to null, so readers must handle having no provider.
 */
val LocalCurrentGalleryImage = compositionLocalOf<CurrentGalleryImageState?> { null }
