/*
 * Serializable pair of an item id and its position, using the JSON keys "id" and "order".
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueueOrderItem(
    @SerialName("id") val id: Int,
    @SerialName("order") val order: Int
)
