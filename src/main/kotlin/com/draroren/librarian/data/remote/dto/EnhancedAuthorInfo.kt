/*
 * Serializable author record with a required name and an optional id that defaults to null when
 * absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class EnhancedAuthorInfo(
    val id: Int? = null,
    val name: String
)
