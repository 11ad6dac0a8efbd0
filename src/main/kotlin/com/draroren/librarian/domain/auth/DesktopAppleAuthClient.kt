/*
 * Desktop Apple client that reports itself unavailable; signIn returns three nulls plus a message,
 * and signOut does nothing.
 */
package com.draroren.librarian.domain.auth

class DesktopAppleAuthClient : AppleAuthClient {
    override suspend fun signIn(platformContext: Any?): AppleSignInResult {
        return AppleSignInResult(null, null, null, "Apple Sign-In is not yet available on Desktop")
    }

    override suspend fun signOut() {
    }

    override fun isAvailable(): Boolean = false
}
