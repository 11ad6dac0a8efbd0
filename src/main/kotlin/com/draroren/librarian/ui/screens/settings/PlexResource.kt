/*
 * Serializable record of one Plex resource and its connection list.
 */
package com.draroren.librarian.ui.screens.settings

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty values; a missing access token stays null.
 */
@Serializable
data class PlexResource(
    val name: String = "",
    val product: String = "",
    val clientIdentifier: String = "",
    val provides: String = "",
    val accessToken: String? = null,
    val connections: List<PlexResourceConnection> = emptyList(),
)
