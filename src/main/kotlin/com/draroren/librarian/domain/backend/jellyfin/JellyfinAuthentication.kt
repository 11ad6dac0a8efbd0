/*
 * Holds the access token and user ID from a Jellyfin sign-in.
 */
package com.draroren.librarian.domain.backend.jellyfin

data class JellyfinAuthentication(
    val accessToken: String,
    val userId: String
)
