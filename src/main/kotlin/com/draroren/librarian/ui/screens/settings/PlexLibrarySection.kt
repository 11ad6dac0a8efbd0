/*
 * Serializable Plex library section record; defaulted fields let payloads missing keys still
 * decode.
 */
package com.draroren.librarian.ui.screens.settings

import kotlinx.serialization.Serializable

@Serializable
internal data class PlexLibrarySection(
    val key: String = "",
    val type: String = "",
    val title: String = "",
)
