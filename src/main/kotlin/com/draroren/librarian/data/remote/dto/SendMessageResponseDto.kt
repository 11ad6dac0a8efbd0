/*
 * Serializable one-field holder; decoding throws if the required id key is absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponseDto(
    val id: String,
)
