/*
 * Holds the settings for a Plex backend, serialized under the "plex" tag, with the id, display
 * name and primary flag filled in by default when they are absent.
 */
package com.draroren.librarian.domain.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("plex")
data class PlexConfig(
    override val id: String = newId(),
    override val displayName: String = "Plex",
    override val isPrimary: Boolean = false,

    val serverUrl: String,
    val plexToken: String,
    val libraryKey: String = "",
    val libraryTitle: String = "",
) : BackendConfig() {
    /**
     * A getter with no backing field, so kotlinx.serialization writes no field for it.
     */
    override val type: BackendType get() = BackendType.PLEX
    override fun copyWithId(id: String) = copy(id = id)
}
