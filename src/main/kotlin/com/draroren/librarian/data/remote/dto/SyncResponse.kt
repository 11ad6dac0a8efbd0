/*
 * Carries a sync reply from the server: a timestamp string and the update items to apply.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit JSON keys survive property renames; neither field has a default, so decoding fails
 * without both.
 */
@Serializable
data class SyncResponse(
    @SerialName("serverTimestamp")
    val serverTimestamp: String,
    @SerialName("updates")
    val updates: List<SyncUpdateItem>
)
