/*
 * Returns the given static token unchanged and ignores the account email.
 */
package com.draroren.librarian.domain.backend.drive

class StaticDriveAccessTokenProvider : DriveAccessTokenProvider {
    override suspend fun getAccessToken(
        accountEmail: String,
        staticToken: String,
    ): String = staticToken
}
