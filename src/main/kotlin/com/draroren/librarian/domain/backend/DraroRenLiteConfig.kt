/*
 * Describes a DRAROREN_LITE server backend, serialized under the name draroren_lite; only
 * serverUrl must be given.
 */
package com.draroren.librarian.domain.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("draroren_lite")
data class DraroRenLiteConfig(
    override val id: String = newId(),
    override val displayName: String = "Draroren Lite",
    override val isPrimary: Boolean = false,
    val serverUrl: String,
    val username: String = "",
    val authToken: String = "",
) : BackendConfig() {
    override val type: BackendType get() = BackendType.DRAROREN_LITE
    /**
     * Keeps every other field as it is, so the result differs only by id.
     */
    override fun copyWithId(id: String) = copy(id = id)
}
