/*
 * Resolves a Drive access token for an account; implementations may return null.
 */
package com.draroren.librarian.domain.backend.drive

interface DriveAccessTokenProvider {
    suspend fun getAccessToken(
        accountEmail: String,
        staticToken: String,
    ): String?
}
