package com.draroren.librarian.domain.auth

/**
 * Result of Google Sign-In: [idToken] is the Google ID token, and [googleId]/[user]
 * carry the signed-in account; [error] describes a failure.
 */
data class GoogleSignInResult(
    val idToken: String?,
    val googleId: String?,
    val user: User?,
    val error: String?
)
