/*
 * Person record with a required Int id and an optional name.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationPersonDto(
    val id: Int,
    val name: String? = null,
)
