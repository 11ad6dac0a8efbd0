/*
 * Holds a decoded positions response, which pairs the position records with the server's
 * timestamp, kept as a plain string.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemotePositionsResponse(
    @SerialName("positions") val positions: List<RemotePositionDto>,
    @SerialName("server_timestamp") val serverTimestamp: String,
)
