/*
 * Serializable request body holding one Boolean, sent under the JSON key share_progress, for
 * updating community settings.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateCommunitySettingsRequestDto(
    @SerialName("share_progress") val shareProgress: Boolean,
)
