/*
 * Holds one Google Drive backend's settings (tokens, account, and book and librarian folder
 * locations) as an immutable kotlinx.serialization data class that fills in the shared
 * BackendConfig members.
 */
package com.draroren.librarian.domain.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "google_drive" is the name kotlinx.serialization records for this class.
 */
@Serializable
@SerialName("google_drive")
data class GoogleDriveConfig(
    override val id: String = newId(),
    override val displayName: String = "Google Drive",
    override val isPrimary: Boolean = false,
    val accessToken: String = "",
    val accountEmail: String = "",
    val bookFolderPath: String? = null,
    // Drive folder ID of the configured book folder
    val bookFolderDriveId: String? = null,
    // Name of the librarian folder — default "draroren"
    val librarianFolderName: String = "draroren",
    val refreshToken: String = "",
    val tokenExpiresAtEpochMs: Long = 0L,
    val pkceClientId: String = "",
) : BackendConfig() {

    /**
     * Computed with no backing field, so it is not serialized and always matches the class.
     */
    override val type: BackendType
        get() = BackendType.GOOGLE_DRIVE

    /**
     * Replaces only the id; every other field is carried over by the data class copy.
     */
    override fun copyWithId(id: String) = copy(id = id)
}
