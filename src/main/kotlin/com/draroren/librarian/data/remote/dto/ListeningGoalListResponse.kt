/*
 * Wraps the list of listening goals under the JSON key "goals", which must be present.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListeningGoalListResponse(
    @SerialName("goals") val goals: List<ListeningGoalDto>,
)
