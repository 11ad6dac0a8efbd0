/*
 * Carries day, week and month counts, and any key absent from the input decodes as 0 through the
 * defaults.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListeningMinutesBreakdownDto(
    @SerialName("day") val day: Int = 0,
    @SerialName("week") val week: Int = 0,
    @SerialName("month") val month: Int = 0,
)
