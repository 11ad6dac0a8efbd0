/*
 * Outcome of a Discord sign-in: token, user identity, or error.
 */
package com.draroren.librarian.domain.auth

data class DiscordSignInResult(
    val accessToken: String?,
    val discordUserId: String?,
    val user: User?,
    val error: String? = null
)
