/*
 * Serializable upload reply carrying an id and a possibly null URL.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class CustomizationUploadResponse(val id: String, val url: String?)
