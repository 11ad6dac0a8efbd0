/*
 * Suspending contract for Google sign-in, sign-out and querying the current user.
 */
package com.draroren.librarian.domain.auth

interface GoogleAuthClient {
    suspend fun signIn(platformContext: Any?): GoogleSignInResult
    suspend fun signOut()
    suspend fun getCurrentUser(): User?
    suspend fun isSignedIn(): Boolean
}
