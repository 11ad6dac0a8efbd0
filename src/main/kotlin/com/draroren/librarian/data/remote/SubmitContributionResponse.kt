/*
 * Reply to a contribution submission; the JSON key created_at maps to createdAt, which stays a
 * plain string.
 */
package com.draroren.librarian.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubmitContributionResponse(
    val id: Long,
    val status: String,
    @SerialName("created_at") val createdAt: String,
)
