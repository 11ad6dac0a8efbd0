/*
 * Wraps a JSON object whose required periods key holds a ReadingPeriod list.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReadingHistoryResponse(
    @SerialName("periods")
    val periods: List<ReadingPeriod>
)
