/*
 * Contract for Dropbox sign-in that returns tokens, plus redirect handling.
 */
package com.draroren.librarian.domain.auth

interface DropboxAuthClient {
    fun isAvailable(): Boolean
    suspend fun signIn(platformContext: Any?): DropboxAuthTokens?
    fun handleRedirect(url: String)
}
