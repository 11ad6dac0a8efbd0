/*
 * Describes one Audiobookshelf server entry as a serializable BackendConfig subtype; an id left
 * out of construction or input defaults to a fresh random UUID string.
 */
package com.draroren.librarian.domain.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("audiobookshelf")
data class AudiobookshelfConfig(
    override val id: String = newId(),
    override val displayName: String = "Audiobookshelf",
    override val isPrimary: Boolean = false,
    val serverUrl: String,          // e.g. "http://192.168.1.5:13378"
    val apiToken: String,
    val libraryId: String = "",
    val enableSync: Boolean = true,
) : BackendConfig() {
    /**
     * Has no backing field, so it is not serialized; the "audiobookshelf" tag marks the subtype
     * instead.
     */
    override val type: BackendType get() = BackendType.AUDIOBOOKSHELF
    override fun copyWithId(id: String) = copy(id = id)
}
