/*
 * Decodes a JSON object whose single "goal" key holds a ListeningGoalDto.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListeningGoalResponse(@SerialName("goal") val goal: ListeningGoalDto)
