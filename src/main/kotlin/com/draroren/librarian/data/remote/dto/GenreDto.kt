/*
 * Genre record decoded by kotlinx.serialization; only name is required, and the icon comes from
 * either of two fields.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GenreDto(
    val id: Int? = null,
    val name: String,
    val description: String? = null,
    @SerialName("book_count") val bookCount: Int? = null,
    val emoji: String? = null,
    @SerialName("icon_url") val iconUrl: String? = null,
    val iconPath: String? = null,
) {
    /**
     * iconUrl wins whenever it is non-null; iconPath is used only otherwise.
     */
    val resolvedIconUrl: String?
        get() = iconUrl ?: iconPath
}
