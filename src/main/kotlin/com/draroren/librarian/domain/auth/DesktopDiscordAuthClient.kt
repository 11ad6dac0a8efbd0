/*
 * Desktop Discord sign-in that reports itself unavailable; sign-out and redirect handling do
 * nothing.
 */
package com.draroren.librarian.domain.auth

class DesktopDiscordAuthClient : DiscordAuthClient {
    override fun isAvailable(): Boolean = false

    override suspend fun signIn(platformContext: Any?): DiscordSignInResult {
        // Only the last argument, a message, is set; the other three are null.
        return DiscordSignInResult(null, null, null, "Discord Sign-In is not yet available on Desktop")
    }

    override suspend fun signOut() {
    }

    override fun handleRedirect(url: String) {
    }
}
