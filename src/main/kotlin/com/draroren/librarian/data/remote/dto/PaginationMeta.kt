/*
 * Pagination metadata keyed current_page, per_page and last_page; absent keys give page 1, per
 * page 0, total 0 and last page 1.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaginationMeta(
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("per_page") val perPage: Int = 0,
    val total: Int = 0,
    @SerialName("last_page") val lastPage: Int = 1,
)
