/*
 * Google sign-in body; every field is optional and defaults to null, so even idToken may be
 * absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(
    val idToken: String? = null,
    val googleId: String? = null,
    val email: String? = null,
    val displayName: String? = null,
    val picture: String? = null,
)
