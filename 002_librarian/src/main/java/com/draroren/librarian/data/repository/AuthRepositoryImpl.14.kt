package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.auth.User
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ApiBaseUrl
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * When settingsManager is null, group caching is skipped.
 */
class AuthRepositoryImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager,
    private val settingsManager: SettingsManager? = null
) : AuthRepository {

    private companion object

    override suspend fun getCurrentUser(): User {
        val token = tokenManager.getToken()
        // Logs only whether a token exists, never its value.
        Napier.d("AuthRepository.getCurrentUser: token present = ${token != null}")
        // Fails before any request is sent when no token is stored.
        if (token == null) {
            throw IllegalStateException("No auth token available")
        }
        val response = httpClient.get("${ApiBaseUrl.get()}/user") {
            header("Authorization", "Bearer $token")
        }
        val status = response.status.value
        // The body is read before the status check so its length is logged for failed responses
        // too.
        val rawBody = response.bodyAsText()
        Napier.d("AuthRepository.getCurrentUser: status=$status, length=${rawBody.length}")
        // Only 2xx counts as success; any other status throws without parsing the body.
        if (status !in 200..299) {
            throw RuntimeException("/user failed: HTTP $status")
        }
        val user = parseCurrentUserResponse(rawBody)
        // Caching the groups is best effort; a failure here does not fail the call.
        runCatching {
            settingsManager?.saveCachedGroupsJson(
                Json.encodeToString(
                    ListSerializer(UserGroupJson.serializer()),
                    user.groups.map { UserGroupJson(it.id, it.name) }
                )
            )
        }
        return user
    }

}
