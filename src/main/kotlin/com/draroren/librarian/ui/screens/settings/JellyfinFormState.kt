package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.backend.JellyfinConfig
import com.draroren.librarian.domain.backend.jellyfin.JellyfinLibrary
import com.draroren.librarian.ui.util.getString

// The Jellyfin form's config and library choice for the action classes, as the screen's own
// local currentConfig()/selectLibrary() do it.

/** The form's fields as a JellyfinConfig, each trimmed; the password is never part of it. */
internal fun currentConfig(
    serverUrl: MutableState<String>,
    token: MutableState<String>,
    userId: MutableState<String>,
    libraryId: MutableState<String>,
    libraryName: MutableState<String>,
) = JellyfinConfig(
    serverUrl = serverUrl.value.trim(),
    accessToken = token.value.trim(),
    userId = userId.value.trim(),
    libraryId = libraryId.value.trim(),
    libraryName = libraryName.value.trim(),
)

/** A single library is picked at once; several open the chooser; none leaves the old choice. */
internal fun selectLibrary(
    libraries: MutableState<List<JellyfinLibrary>>,
    message: MutableState<String?>,
    libraryId: MutableState<String>,
    libraryName: MutableState<String>,
    showLibraries: MutableState<Boolean>,
    found: List<JellyfinLibrary>,
) {
    libraries.value = found
    when (found.size) {
        0 -> message.value = getString("config_jellyfin_library_empty")
        1 -> {
            libraryId.value = found.single().id
            libraryName.value = found.single().name
            message.value = null
        }
        else -> {
            showLibraries.value = true
            message.value = null
        }
    }
}
