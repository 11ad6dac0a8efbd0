/*
 * Serializable actor payload with a required integer id; name defaults to null when the input
 * omits it.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationActorDto(
    val id: Int,
    val name: String? = null
)
