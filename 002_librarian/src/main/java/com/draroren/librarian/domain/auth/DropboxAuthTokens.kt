package com.draroren.librarian.domain.auth

data class DropboxAuthTokens(
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAtEpochMs: Long = 0L,
    val error: String? = null
) {
    /**
     * A blank access token fails even without an error, so a default instance is never a success.
     */
    val isSuccess: Boolean get() = error == null && accessToken.isNotBlank()
}
