/*
 * Maps two snake_case JSON flags onto camelCase Kotlin properties for community settings.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the JSON decodes as false.
 */
@Serializable
data class CommunitySettingsDto(
    @SerialName("share_progress") val shareProgress: Boolean = false,
    @SerialName("family_only") val familyOnly: Boolean = false,
)
