/*
 * Contract for platform Discord sign-in, sign-out and redirect handling.
 */
package com.draroren.librarian.domain.auth

interface DiscordAuthClient {
    fun isAvailable(): Boolean
    suspend fun signIn(platformContext: Any?): DiscordSignInResult
    suspend fun signOut()
    fun handleRedirect(url: String)
}
