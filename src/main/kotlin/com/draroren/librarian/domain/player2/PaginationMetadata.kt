/*
 * Holds one page's position and total count, read from snake_case JSON keys such as per_page.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaginationMetadata(
    val total: Int,
    @SerialName("per_page") val pageSize: Int,
    @SerialName("current_page") val page: Int,
    @SerialName("last_page") val lastPage: Int
)
