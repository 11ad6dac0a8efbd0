package com.draroren.librarian.domain.auth

data class DropboxAuthTokens(
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAtEpochMs: Long = 0L,
    val error: String? = null,
    // The signed-in account's e-mail when the answer names it (Google's id_token).
    val email: String = "",
) {
    /**
     * A blank access token fails even without an error, so a default instance is never a success.
     */
    val isSuccess: Boolean get() = error == null && accessToken.isNotBlank()
}
