/*
 * Holds a series id and name, read by kotlinx.serialization from the JSON keys "id" and "name".
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesRefDto(
    @SerialName("id")
    val id: Int,
    @SerialName("name")
    val name: String
)
