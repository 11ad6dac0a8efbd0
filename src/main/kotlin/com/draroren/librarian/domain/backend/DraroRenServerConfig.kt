package com.draroren.librarian.domain.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Backend configuration for an Draroren server instance.
 */
@Serializable
@SerialName("draroren_server")
data class DraroRenServerConfig(
    override val id: String = newId(),
    override val displayName: String = "Draroren Server",
    override val isPrimary: Boolean = true,

    /** Base URL of the Draroren server, e.g. "https://ab.server.example". */
    val apiUrl: String,

    /** API username (if using username/password auth). */
    val username: String = "",

    /** Auth token used to access the server. */
    val authToken: String = "",
) : BackendConfig() {
    /**
     * Computed getter with no backing field, so serialization never writes it; every instance of
     * this class reports the same type.
     */
    override val type: BackendType get() = BackendType.DRAROREN_SERVER

    /**
     * Only the id changes; URL, username and token are carried over unchanged.
     */
    override fun copyWithId(id: String): DraroRenServerConfig = copy(id = id)
}
