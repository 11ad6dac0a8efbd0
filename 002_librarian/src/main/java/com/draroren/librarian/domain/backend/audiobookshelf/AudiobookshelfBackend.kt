package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

class AudiobookshelfBackend(
    private val config: AudiobookshelfConfig,
    private val httpClient: HttpClient
) : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    override val id = config.id
    override val type = BackendType.AUDIOBOOKSHELF
    override val displayName = config.displayName
    override val isPrimary = config.isPrimary
    override val isProgressSyncEnabled = config.enableSync

    override val capabilities = setOf(
        BackendCapability.BROWSE,
        BackendCapability.DOWNLOAD,
        BackendCapability.HISTORY_SYNC,
        BackendCapability.STATS
    )

    /**
     * Starts out connected whenever both the server URL and the token are non-blank, before any
     * request is made. testConnection later sets the real state.
     */
    private val _isConnected = MutableStateFlow(
        config.serverUrl.isNotBlank() && config.apiToken.isNotBlank()
    )
    override val isConnected: StateFlow<Boolean> = _isConnected

    /**
     * Unknown response fields are ignored, so extra server fields do not break decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    override suspend fun testConnection(): Result<Unit> {
        // A blank token fails at once, with no network call.
        if (config.apiToken.isBlank()) {
                _isConnected.value = false
            return Result.failure(Exception("Enter the API token from your Audiobookshelf user settings."))
        }

        // The library listing serves only as a probe. Its result is dropped, and success or
        // failure alone sets the connection state.
        return getLibraries().onSuccess {
            _isConnected.value = true
        }.onFailure {
            _isConnected.value = false
        }.map { }
    }

    suspend fun loginWithPassword(username: String, password: String): Result<String> {
        return try {
            val response: HttpResponse = httpClient.post("$serverBaseUrl/login") {
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        AbsLoginRequest.serializer(),
                        AbsLoginRequest(username = username, password = password)
                    )
                )
            }

            if (!response.status.isSuccess()) {
                when (response.status.value) {
                    401 -> Result.failure(Exception("Wrong username or password. Use the account's own username, not a display name."))
                    404 -> Result.failure(Exception("The server URL does not point at an Audiobookshelf server. Check the address, including any subpath like /audiobookshelf."))
                    else -> Result.failure(Exception("Server responded with ${response.status.value}. Check your server URL and credentials"))
                }
            } else {
                // The body is read as text and decoded with this class's Json, so its lenient
                // settings apply.
                val responseText = response.body<String>()
                val parsed = json.decodeFromString(
                    AbsLoginResponse.serializer(),
                    responseText
                )
                // A successful status is not enough. A missing user or a null or blank token still
                // fails.
                val token = parsed.user?.token

                if (token.isNullOrBlank()) {
                    Result.failure(Exception("The server accepted the sign-in but returned no token."))
                } else {
                    Result.success(token)
                }
            }
        } catch (e: Exception) {
            // Every exception from the request or from decoding ends up as this failure.
            Result.failure(Exception("Cannot reach server: ${e.message}. Check your server URL"))
        }
    }
}
