/*
 * Holds notification preferences as string-to-string pairs, decoding to an empty map when the key
 * is absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPreferencesDto(
    val preferences: Map<String, String> = emptyMap(),
)
