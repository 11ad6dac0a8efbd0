package com.draroren.librarian.domain.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Jellyfin connection settings. Defaults to a secondary backend
 * ([isPrimary] = false).
 */
@Serializable
@SerialName("jellyfin")
data class JellyfinConfig(
    override val id: String = newId(),
    override val displayName: String = "Jellyfin",
    override val isPrimary: Boolean = false,
    val serverUrl: String,
    val accessToken: String,
    val userId: String,
    /** The selected library; empty means none was picked. */
    val libraryId: String = "",
    val libraryName: String = "",
) : BackendConfig() {

    /**
     * A getter without a backing field, so serialization never writes it; the "jellyfin" serial
     * name identifies the subtype instead.
     */
    override val type: BackendType
        get() = BackendType.JELLYFIN

    /**
     * Keeps every other setting, including isPrimary and the selected library.
     */
    override fun copyWithId(id: String): JellyfinConfig = copy(id = id)
}
