/*
 * Serializable person record: decoding fails without an id, while a missing name or username
 * becomes null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessagePersonDto(
    val id: Int,
    val name: String? = null,
    val username: String? = null,
)
