package com.draroren.librarian.ui.screens.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One address of a Plex server as plex.tv lists it (local LAN address or remote). */
@Serializable
data class PlexResourceConnection(
    val uri: String = "",
    val local: Boolean = false,
    val relay: Boolean = false,
)

/** The MediaContainer of /library/sections: its Directory entries are the library sections. */
@Serializable
internal data class PlexSectionsContainer(
    @SerialName("Directory") val directories: List<PlexLibrarySection> = emptyList(),
)
