/*
 * Wraps one BookDto decoded from the JSON object's "data" key.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "data" key decodes to null instead of failing.
 */
@Serializable
data class SurpriseBookResponse(
    @SerialName("data")
    val data: BookDto? = null,
)
