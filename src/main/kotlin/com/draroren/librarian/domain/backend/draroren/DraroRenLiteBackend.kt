/*
 * Connects the app to a Draroren Lite server over HTTP and tracks whether it is reachable and
 * which Lite features it offers. Connection state and the capability set live in two mutable flows
 * that start from local configuration alone. testConnection pings the health endpoint and only
 * updates connection state. refreshConnectionState also asks the server for its capability names,
 * maps them to the enum and narrows the Lite set to those reported. Every request sends the
 * configured token as a Bearer header.
 */
package com.draroren.librarian.domain.backend.draroren

import com.draroren.librarian.domain.backend.DraroRenLiteConfig
import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class DraroRenLiteBackend(
    private val config: DraroRenLiteConfig,
    private val httpClient: HttpClient
) : BackendSource {

    companion object {
        /**
         * This set is the starting capability value, the fallback when the capabilities endpoint
         * returns 404, and the fallback when the server reports nothing that overlaps it.
         */
        val LITE_CAPABILITIES = setOf(
            BackendCapability.HISTORY_SYNC,
            BackendCapability.STATS,
            BackendCapability.BOOKMARKS_SYNC,
            BackendCapability.BADGES
        )
    }

    override val id: String = config.id
    override val type: BackendType = BackendType.DRAROREN_LITE
    override val displayName: String = config.displayName
    override val isPrimary: Boolean = config.isPrimary

    /**
     * Callers read a snapshot of this flow through capabilities, so they do not observe later
     * changes.
     */
    private val _capabilities = MutableStateFlow(LITE_CAPABILITIES)
    override val capabilities: Set<BackendCapability>
        get() = _capabilities.value

    /**
     * This first guess uses no network call: it is true whenever both the URL and the token are
     * non-blank.
     */
    private val _isConnected = MutableStateFlow(config.serverUrl.isNotBlank() && config.authToken.isNotBlank())
    override val isConnected: StateFlow<Boolean> = _isConnected

    val apiBaseUrl: String get() = config.serverUrl.trimEnd('/') + "/api/v1"
    val authToken: String get() = config.authToken

    override suspend fun testConnection(): Result<Unit> {
        // With a blank token the method fails without sending a request.
        if (config.authToken.isBlank()) {
            _isConnected.value = false
            return Result.failure(Exception("Sign in before connecting Draroren Lite."))
        }
        return try {
            val baseUrl = config.serverUrl.trimEnd('/')
            val response = httpClient.get("$baseUrl/api/v1/health/ping") {
                header("Authorization", "Bearer ${config.authToken}")
            }
            if (response.status.isSuccess()) {
                _isConnected.value = true
                Result.success(Unit)
            } else {
                _isConnected.value = false
                Result.failure(Exception("Server responded with ${response.status.value}"))
            }
        } catch (e: Exception) {
            _isConnected.value = false
            // Any thrown error, such as a DNS or timeout failure, becomes a failed Result instead
            // of propagating.
            Result.failure(Exception("Cannot reach server: ${e.message}"))
        }
    }

    override suspend fun refreshConnectionState() {
        if (config.authToken.isBlank()) {
            _isConnected.value = false
            return
        }
        try {
            val baseUrl = config.serverUrl.trimEnd('/')
            val response: HttpResponse = httpClient.get("$baseUrl/api/v1/health/capabilities") {
                header("Authorization", "Bearer ${config.authToken}")
            }
            if (!response.status.isSuccess()) {
                // Servers without the capabilities endpoint are treated as supporting the full Lite set
                if (response.status.value == 404) {
                    _capabilities.value = LITE_CAPABILITIES
                    _isConnected.value = true
                    return
                }
                _isConnected.value = false
                return
            }
            // Unknown keys are ignored, and a missing capabilities field decodes to an empty list.
            val json = Json { ignoreUnknownKeys = true }
            val caps = json.decodeFromString<CapabilitiesResponse>(response.body<String>())
            val parsed = caps.capabilities.mapNotNull { parseCapability(it) }.toSet()
            // For example, the names ["POSITION_SYNC", "FOO", "STATS"] map to {HISTORY_SYNC,
            // STATS}, and "FOO" is dropped.
            val intersection = parsed.intersect(LITE_CAPABILITIES)
            // An empty overlap restores the full Lite set instead of disabling every feature.
            _capabilities.value = if (intersection.isEmpty()) LITE_CAPABILITIES else intersection
            _isConnected.value = true
        } catch (_: Exception) {
            _isConnected.value = false
        }
    }

    // Maps Lite API capability names to our enum; unknown names yield null
    private fun parseCapability(name: String): BackendCapability? = when (name) {
        "POSITION_SYNC" -> BackendCapability.HISTORY_SYNC
        "ACHIEVEMENTS" -> BackendCapability.BADGES
        else -> runCatching { BackendCapability.valueOf(name) }.getOrNull()
    }

    @Serializable
    private data class CapabilitiesResponse(
        val capabilities: List<String> = emptyList()
    )
}
