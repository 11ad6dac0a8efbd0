/*
 * Discord sign-in body; accessToken is required, every other field defaults to null, and JSON keys
 * equal the property names.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DiscordLoginRequest(
    val accessToken: String,
    val discordId: String? = null,
    val idToken: String? = null,
    val email: String? = null,
    val displayName: String? = null,
    val picture: String? = null,
)
