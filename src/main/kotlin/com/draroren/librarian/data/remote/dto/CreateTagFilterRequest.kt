/*
 * Serializable request body pairing a tag with a mode, both sent as plain strings.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateTagFilterRequest(
    @SerialName("tag") val tag: String,
    @SerialName("mode") val mode: String
)
