package com.draroren.librarian.domain.auth

/**
 * Each result field is nullable; a failure can be reported through error.
 */
data class AppleSignInResult(
    val identityToken: String?,
    val authorizationCode: String?,
    val user: User?,
    val error: String?
)
