/*
 * Keeps auth tokens, their save times and a cached user profile in a Properties table that mirrors
 * a file under the user's home directory. The constructor loads the file once. After that, reads
 * come from memory, and each change updates the table and then rewrites the whole file through
 * saveToFile. Access-token validity is judged locally from the exp claim in the JWT payload.
 * Storage failures are logged and never thrown.
 */
package com.draroren.librarian.domain.auth

import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Base64
import java.util.Properties

/**
 * Desktop implementation of TokenManager using file-based storage.
 * Stores tokens in ~/.librarian/auth/tokens.properties with restricted permissions.
 */
class DesktopTokenManagerImpl : TokenManager {
    private val tokenFile = File(System.getProperty("user.home"), ".librarian/auth/tokens.properties")
    private val properties = Properties()

    init {
        // This must run before any getter is used, because the getters read only the in-memory
        // table.
        loadTokens()
    }

    override suspend fun saveToken(token: String) {
        properties.setProperty("access_token", token)
        properties.setProperty("access_token_saved_at", System.currentTimeMillis().toString())
        saveToFile()
    }

    override suspend fun getToken(): String? {
        return properties.getProperty("access_token")
    }

    override suspend fun deleteToken() {
        properties.remove("access_token")
        properties.remove("access_token_saved_at")
        saveToFile()
    }

    override suspend fun hasValidToken(): Boolean {
        // A missing token counts as invalid, with no parsing.
        val token = getToken() ?: return false
        return !isTokenExpired(token)
    }

    /**
     * Parses JWT token and checks if it's expired.
     */
    private fun isTokenExpired(token: String): Boolean {
        return try {
            val parts = token.split(".")
            // A token without exactly three dot-separated parts is not parsed as a JWT and counts
            // as not expired.
            if (parts.size != 3) return false

            // Decode base64url payload (handle URL-safe characters)
            val payloadBase64 = parts[1]
                .replace('-', '+')
                .replace('_', '/')
            
            // This restores the padding that base64url drops. A 10-character payload (10 % 4 = 2)
            // gets "==" to make 12 characters. A remainder of 1 is left unchanged, fails to decode
            // and ends in the catch.
            val padded = when (payloadBase64.length % 4) {
                2 -> "$payloadBase64=="
                3 -> "$payloadBase64="
                else -> payloadBase64
            }
            
            val bytes = Base64.getDecoder().decode(padded)
            val payload = String(bytes, Charsets.UTF_8)

            // Simple JSON extraction for "exp" field
            val expMatch = Regex("\"exp\"\\s*:\\s*(\\d+)").find(payload)
            // A missing exp claim, or one too large for Long, becomes 0, which is always in the
            // past, so the token counts as expired.
            val exp = expMatch?.groupValues?.get(1)?.toLongOrNull() ?: 0L

            // exp is in seconds, so the clock is divided by 1000. With exp 1000 and 1000500 ms,
            // both values are 1000, and equality counts as expired.
            val currentTime = System.currentTimeMillis() / 1000
            exp <= currentTime
        } catch (e: Exception) {
            // Any decode or parse failure is treated as an expired token.
            true
        }
    }

    override suspend fun saveRefreshToken(refreshToken: String) {
        properties.setProperty("refresh_token", refreshToken)
        properties.setProperty("refresh_token_saved_at", System.currentTimeMillis().toString())
        saveToFile()
    }

    override suspend fun getRefreshToken(): String? {
        return properties.getProperty("refresh_token")
    }

    override suspend fun deleteRefreshToken() {
        properties.remove("refresh_token")
        properties.remove("refresh_token_saved_at")
        saveToFile()
    }

    override suspend fun deletePendingLogin() {
        properties.remove("pending_identifier")
        properties.remove("pending_password")
        properties.remove("pending_is_email")
        properties.remove("pending_message")
        saveToFile()
    }

    override suspend fun saveUserProfile(userId: String, email: String?, name: String?, role: String?) {
        properties["user_id"] = userId
        // Null fields are removed rather than left alone, so a profile saved without an email does
        // not keep the previous user's email.
        if (email != null) properties["user_email"] = email else properties.remove("user_email")
        if (name != null) properties["user_name"] = name else properties.remove("user_name")
        if (role != null) properties["user_role"] = role else properties.remove("user_role")
        saveToFile()
    }

    override suspend fun getUserProfile(): CachedUserProfile? {
        // Without user_id no profile is returned, even if other user_* keys remain.
        val id = properties.getProperty("user_id") ?: return null
        return CachedUserProfile(
            id = id,
            email = properties.getProperty("user_email"),
            name = properties.getProperty("user_name"),
            role = properties.getProperty("user_role")
        )
    }

    override suspend fun deleteUserProfile() {
        properties.remove("user_id")
        properties.remove("user_email")
        properties.remove("user_name")
        properties.remove("user_role")
        saveToFile()
    }

    private fun loadTokens() {
        try {
            if (tokenFile.exists()) {
                FileInputStream(tokenFile).use { input ->
                    properties.load(input)
                }
            }
        } catch (e: Exception) {
            Napier.e("Failed to load desktop auth tokens", e, tag = "DesktopTokenManager")
            // A partly read file is discarded entirely, so no half-loaded entries survive.
            properties.clear()
        }
    }

    private fun saveToFile() {
        try {
            tokenFile.parentFile?.mkdirs()
            FileOutputStream(tokenFile).use { output ->
                properties.store(output, "Librarian Desktop Auth Tokens")
            }
            
            // Restrict file permissions to owner only: clear them for everyone,
            // then grant read/write back to the owner
            tokenFile.setReadable(false, false)
            // The order matters: clearing access for everyone first means the owner-only grant
            // leaves no other readers.
            tokenFile.setReadable(true, true)
            
            tokenFile.setWritable(false, false)
            tokenFile.setWritable(true, true)
        } catch (e: Exception) {
            // If saving fails, the in-memory change still stands, so the getters may return values
            // the file does not hold.
            Napier.e("Failed to save desktop auth tokens", e, tag = "DesktopTokenManager")
        }
    }

    override suspend fun isStorageAvailable(): Boolean = super.isStorageAvailable()
}
