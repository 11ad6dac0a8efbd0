package com.draroren.librarian.domain.backend.draroren

import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * [BackendSource] implementation for DraroRen Server.
 *
 * Connects to the DraroRen HTTP API as the primary backend. The bearer token is read
 * from [TokenManager] when it holds a non-blank value; otherwise the static `authToken`
 * from the [DraroRenServerConfig] is used.
 *
 * Capabilities are advertised immediately on construction with the full feature set,
 * then refreshed from `GET {apiUrl}/health/capabilities`. If the endpoint answers 404,
 * the full feature set is kept.
 *
 * @param config Connection details (API URL, static token, id and display name).
 * @param httpClient Shared Ktor HttpClient.
 * @param tokenManager Source of the runtime token; optional.
 */
class DraroRenServerBackend(
    private val config: DraroRenServerConfig,
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager? = null
) : BackendSource {

    override val id: String = config.id
    override val type: BackendType = BackendType.DRAROREN_SERVER
    override val displayName: String = config.displayName
    override val isPrimary: Boolean = config.isPrimary

    private val _capabilities = MutableStateFlow(ALL_CAPABILITIES)
    /**
     * Read on every access, so callers see the latest refreshed set.
     */
    override val capabilities: Set<BackendCapability> get() = _capabilities.value

    /**
     * Seeded only from the static config token, so a backend relying on tokenManager alone starts
     * disconnected, and one with a static token starts connected before any request is made.
     */
    private val _isConnected = MutableStateFlow(
        config.apiUrl.isNotBlank() && config.authToken.isNotBlank()
    )
    override val isConnected: StateFlow<Boolean> = _isConnected

    /** Base URL for API calls, trailing slash stripped. */
    val apiBaseUrl: String get() = config.apiUrl.trimEnd('/')

    /** Static bearer token from the config, used when [tokenManager] has no token. */
    val authToken: String get() = config.authToken

    override suspend fun testConnection(): Result<Unit> {
        // Accept either a runtime-managed token or a static fallback, otherwise nothing to test.
        val token = tokenManager?.getToken()?.takeIf { it.isNotBlank() } ?: config.authToken
        // With no token from either source, no request is sent.
        if (token.isBlank()) {
            _isConnected.value = false
            return Result.failure(Exception("Sign in is required before connecting."))
        }
        return try {
            val response = httpClient.get("${apiBaseUrl}/health/ping") {
                header("Authorization", "Bearer $token")
            }
            // Any 404 still proves the server answered, so it counts as connected.
            if (response.status.isSuccess() || response.status == HttpStatusCode.NotFound) {
                _isConnected.value = true
                Result.success(Unit)
            } else {
                _isConnected.value = false
                Result.failure(Exception("Server responded with ${response.status.value}"))
            }
        } catch (e: Exception) {
            _isConnected.value = false
            Result.failure(Exception("Cannot reach server: ${e.message}"))
        }
    }

    override suspend fun refreshConnectionState() {
        // A blank runtime token falls back to the static one, as in testConnection.
        val token = tokenManager?.getToken()?.takeIf { it.isNotBlank() } ?: config.authToken
        if (token.isBlank()) {
            _isConnected.value = false
            return
        }
        try {
            val response = httpClient.get("${apiBaseUrl}/health/capabilities") {
                header("Authorization", "Bearer $token")
            }
            when {
                response.status.isSuccess() -> {
                    // Extra response fields are ignored; a missing "capabilities" key decodes as
                    // an empty list. A body that is not JSON throws and lands in the catch below.
                    val caps = Json { ignoreUnknownKeys = true }
                        .decodeFromString<CapabilitiesResponse>(response.body<String>())
                    val parsed = caps.capabilities.mapNotNull {
                        // Unknown capability names make valueOf throw and are dropped instead of
                        // failing the whole refresh.
                        runCatching { BackendCapability.valueOf(it) }.getOrNull()
                    }.toSet()
                    // A list with no recognised names, or an empty list, keeps the full set, so
                    // the server cannot narrow capabilities to nothing.
                    _capabilities.value = parsed.ifEmpty { ALL_CAPABILITIES }
                    _isConnected.value = true
                }
                response.status == HttpStatusCode.NotFound -> {
                    // No capabilities endpoint — keep the full set
                    _capabilities.value = ALL_CAPABILITIES
                    _isConnected.value = true
                }
                else -> {
                    // Capabilities keep their last value here and in the catch; only the
                    // connection flag changes.
                    _isConnected.value = false
                }
            }
        } catch (e: Exception) {
            _isConnected.value = false
        }
    }

    @Serializable
    private data class CapabilitiesResponse(val capabilities: List<String> = emptyList())

    companion object {
        /** Every capability — used until the server reports otherwise. */
        val ALL_CAPABILITIES = setOf(
            BackendCapability.BROWSE,
            BackendCapability.DOWNLOAD,
            BackendCapability.HISTORY_SYNC,
            BackendCapability.STATS,
            BackendCapability.BOOKMARKS_SYNC,
            BackendCapability.RECOMMENDATIONS,
            BackendCapability.METADATA_MATCH,
            BackendCapability.SKINS_GALLERY,
            BackendCapability.PLAYLISTS,
            BackendCapability.BADGES
        )
    }
}
