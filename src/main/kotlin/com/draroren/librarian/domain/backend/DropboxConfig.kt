/*
 * Holds the serializable settings for one Dropbox source, with access and refresh tokens and their
 * expiry in epoch milliseconds; the "dropbox" serial name tags this subtype in polymorphic
 * BackendConfig data.
 */
package com.draroren.librarian.domain.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-instance configuration for a Dropbox source.
 */
@Serializable
@SerialName("dropbox")
data class DropboxConfig(
    override val id: String = newId(),
    override val displayName: String = "Dropbox",
    override val isPrimary: Boolean = false,
    val accessToken: String = "",
    val accountEmail: String = "",
    val bookFolderPath: String? = null,
    val refreshToken: String = "",
    val tokenExpiresAtEpochMs: Long = 0L,
    val pkceClientId: String = "",
) : BackendConfig() {

    /**
     * A getter with no backing field, so the type is not written out when serialized.
     */
    override val type: BackendType get() = BackendType.DROPBOX

    /**
     * The data-class copy keeps every other field, so only the identifier changes.
     */
    override fun copyWithId(id: String): DropboxConfig = copy(id = id)
}
