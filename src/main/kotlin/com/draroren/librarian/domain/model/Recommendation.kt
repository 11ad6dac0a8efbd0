/*
 * Holds one recommendation record, in which only senderName is non-null.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * The nullable fields have no defaults, so decoding still requires their keys.
 */
@Serializable
data class Recommendation(
    val id: String?,
    val senderName: String,
    val message: String?,
    val sentAt: String?
)
