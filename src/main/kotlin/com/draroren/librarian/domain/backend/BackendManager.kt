/*
 * Keeps a live list of backend sources that is rebuilt whenever the stored backend configs change,
 * and keeps the primary DraroRen server entry in step with sign-in state. Settings pass through
 * effectiveBackendConfigs, which merges duplicates; BackendFactory then builds the sources, the
 * global API targets are updated and connection states are refreshed. Connect, reconnect,
 * disconnect and auth sync all run under one mutex and test a source before writing settings. None
 * of them edits the source list directly; the rebuild happens when the settings flow emits.
 */
package com.draroren.librarian.domain.backend

import com.draroren.librarian.domain.auth.CachedUserProfile
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.Config
import com.draroren.librarian.util.SyncApiTarget
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

fun effectiveBackendConfigs(settings: AppSettings): List<BackendConfig> {
    val result = mutableListOf<BackendConfig>()
    for (config in settings.connectedBackends) {
        val existingIndex = result.indexOfFirst { existing -> isSameBackend(existing, config) }
        if (existingIndex >= 0) {
            result[existingIndex] = config
        } else {
            result.add(config)
        }
    }
    return result
}

/**
 * A matching id always counts as the same backend. Otherwise only configs of the same type can
 * match: any two DraroRen server, Google Drive or Dropbox configs count as one. URL-based types
 * compare server URLs without trailing slashes, and Jellyfin also needs the same userId.
 */
fun isSameBackend(existing: BackendConfig, newConfig: BackendConfig): Boolean {
    if (existing.id == newConfig.id) return true
    return when {
        existing is DraroRenServerConfig && newConfig is DraroRenServerConfig -> true
        existing is DraroRenLiteConfig && newConfig is DraroRenLiteConfig ->
            existing.serverUrl.trimEnd('/') == newConfig.serverUrl.trimEnd('/')
        existing is AudiobookshelfConfig && newConfig is AudiobookshelfConfig ->
            existing.serverUrl.trimEnd('/') == newConfig.serverUrl.trimEnd('/')
        existing is PlexConfig && newConfig is PlexConfig ->
            existing.serverUrl.trimEnd('/') == newConfig.serverUrl.trimEnd('/')
        existing is JellyfinConfig && newConfig is JellyfinConfig ->
            existing.serverUrl.trimEnd('/') == newConfig.serverUrl.trimEnd('/') &&
                existing.userId == newConfig.userId
        existing is GoogleDriveConfig && newConfig is GoogleDriveConfig -> true
        existing is DropboxConfig && newConfig is DropboxConfig -> true
        else -> false
    }
}

/**
 * Builds the DraroRen server config that the token implies, starting from the first stored server
 * config if there is one. apiUrl falls back from the stored config to settings.apiUrl to
 * defaultApiUrl. The result is null if all of these are blank or the token is blank. The username
 * falls back to the profile name, then the email, then an empty string.
 */
fun legacyAuthenticatedServerConfig(
    settings: AppSettings,
    token: String,
    cachedUserProfile: CachedUserProfile?,
    defaultApiUrl: String,
): DraroRenServerConfig? {
    if (token.isBlank()) return null

    val existing = settings.connectedBackends.filterIsInstance<DraroRenServerConfig>().firstOrNull()
    val apiUrl = existing?.apiUrl?.takeIf { it.isNotBlank() }
        ?: settings.apiUrl.takeIf { it.isNotBlank() }
        ?: defaultApiUrl.takeIf { it.isNotBlank() }
        ?: return null
    val username = existing?.username?.takeIf { it.isNotBlank() }
        ?: cachedUserProfile?.name?.takeIf { it.isNotBlank() }
        ?: cachedUserProfile?.email?.takeIf { it.isNotBlank() }
        ?: ""
    // copy keeps the existing id and other fields, so the equality check below detects whether
    // anything actually changed.
    val desired = (existing ?: DraroRenServerConfig(apiUrl = apiUrl)).copy(
        apiUrl = apiUrl,
        username = username,
        authToken = token,
    )
    // Only report a config when it differs from the stored one
    return desired.takeIf { it != existing }
}

/**
 * Holds the live set of [BackendSource] instances derived from
 * [AppSettings.connectedBackends]. Reads from [SettingsManager.settings],
 * never owns persistence.
 */
class BackendManager(
    private val settingsManager: SettingsManager,
    private val backendFactory: BackendFactory,
    private val tokenManager: TokenManager? = null,
    private val config: Config? = null,
    private val authViewModel: AuthViewModel? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Replaced as a whole from settings only; connect and disconnect never write it.
     */
    private val _connectedBackends = MutableStateFlow<List<BackendSource>>(emptyList())
    val connectedBackends: StateFlow<List<BackendSource>> = _connectedBackends.asStateFlow()

    /**
     * Serialises the test-then-write sequences so two settings changes cannot interleave.
     */
    private val connectMutex = Mutex()

    init {
        // After each completed sign-in, pushes the current token into the primary server config.
        // With no token available, null is passed and the primary token is cleared.
        authViewModel?.signInCompleted
            ?.onEach {
                val token = tokenManager?.getToken()?.takeIf { it.isNotBlank() }
                syncPrimaryDraroRenServerAuth(token)
            }
            ?.launchIn(scope)

        // Only flips of isAuthenticated trigger a sync; signing out passes null, which blanks the
        // primary server's token.
        authViewModel?.state
            ?.map { it.isAuthenticated }
            ?.distinctUntilChanged()
            ?.onEach { isAuthenticated ->
                val token = if (isAuthenticated) {
                    tokenManager?.getToken()?.takeIf { it.isNotBlank() }
                } else {
                    null
                }
                syncPrimaryDraroRenServerAuth(token)
            }
            ?.launchIn(scope)

        // Settings changes that leave the effective configs equal do not rebuild sources.
        settingsManager.settings
            .map { effectiveBackendConfigs(it) }
            .distinctUntilChanged()
            .onEach { effectiveConfigs ->
                _connectedBackends.value = effectiveConfigs.map { backendFactory.create(it) }
                syncApiBaseUrl(effectiveConfigs)
                // New sources start with their default capabilities; ask each for its current ones.
                scope.launch { refreshAll() }
            }
            .launchIn(scope)
    }

    /**
     * With a null token, blanks the authToken of the primary server config if one is set; with no
     * primary, nothing changes. With a token, writes the resolved config through reconnect or
     * connect, both of which test the connection first, so a failed test leaves settings
     * untouched. The returned Result is not used.
     */
    internal suspend fun syncPrimaryDraroRenServerAuth(token: String?) {
        connectMutex.withLock {
            val settings = settingsManager.settings.value
            if (token == null) {
                val primary = settings.connectedBackends
                    .filterIsInstance<DraroRenServerConfig>()
                    .firstOrNull { it.isPrimary } ?: return@withLock
                if (primary.authToken.isNotBlank()) {
                    settingsManager.updateBackend(primary.copy(authToken = ""))
                }
                return@withLock
            }

            val resolvedConfig = legacyAuthenticatedServerConfig(
                settings,
                token,
                tokenManager?.getUserProfile(),
                config?.apiBaseUrl.orEmpty(),
            ) ?: return@withLock

            val existing = settings.connectedBackends.firstOrNull { existing ->
                isSameBackend(existing, resolvedConfig)
            }
            if (existing != null) {
                reconnectLocked(existingId = existing.id, config = resolvedConfig)
            } else {
                connectLocked(resolvedConfig)
            }
        }
    }

    /**
     * ApiBaseUrl comes from the primary server config, else the first server config, without a
     * trailing slash; with no server config it keeps its old value. SyncApiTarget, by contrast, is
     * cleared when resolveSyncApiTarget returns null.
     */
    private fun syncApiBaseUrl(configs: List<BackendConfig>) {
        val primaryUrl = configs.filterIsInstance<DraroRenServerConfig>()
            .firstOrNull { it.isPrimary }?.apiUrl
            ?: configs.filterIsInstance<DraroRenServerConfig>().firstOrNull()?.apiUrl
        primaryUrl?.let { ApiBaseUrl.value = it.trimEnd('/') }

        val syncTarget = resolveSyncApiTarget(configs)
        SyncApiTarget.baseUrl = syncTarget?.baseUrl
        SyncApiTarget.authToken = syncTarget?.authToken
    }

    /** Stored config of the backend with [backendId], or null if there is none. */
    fun getConfig(backendId: String?): BackendConfig? = backendId?.let { info ->
        settingsManager.settings.value.connectedBackends.firstOrNull { it.id == info }
    }

    /**
     * True when any current source lists cap; an empty list gives false.
     */
    fun hasCapability(cap: BackendCapability): Boolean =
        _connectedBackends.value.any { cap in it.capabilities }

    /** Primary backend, else the first connected one. Null if none configured. */
    fun primaryBackend(): BackendSource? =
        _connectedBackends.value.firstOrNull { it.isPrimary }
            ?: _connectedBackends.value.firstOrNull()

    /** Backends exposing [BackendCapability.BROWSE]. */
    fun browseSources(): List<BackendSource> =
        _connectedBackends.value.filter { BackendCapability.BROWSE in it.capabilities }

    /** Backends exposing [BackendCapability.HISTORY_SYNC]. */
    fun syncSources(): List<BackendSource> =
        _connectedBackends.value.filter { BackendCapability.HISTORY_SYNC in it.capabilities }

    /** Test the config and, on success, persist it to settings. */
    suspend fun connect(config: BackendConfig): Result<BackendSource> = connectMutex.withLock {
        connectLocked(config)
    }

    /** Unsynchronised connect — caller must already hold [connectMutex]. */
    private suspend fun connectLocked(config: BackendConfig): Result<BackendSource> {
        val source = backendFactory.create(config)
        val connectionResult = source.testConnection()
        // Nothing is written when the test fails; the test's exception is returned.
        if (connectionResult.isFailure) return Result.failure(connectionResult.exceptionOrNull()!!)
        val existing = settingsManager.settings.value.connectedBackends.firstOrNull { existing ->
            isSameBackend(existing, config)
        }
        // A new backend is added as given. A match reuses the stored id, so updateBackend replaces
        // that entry instead of adding a duplicate.
        if (existing == null) {
            settingsManager.addBackend(config)
            return Result.success(source)
        }

        val updatedConfig = config.copyWithId(existing.id)
        settingsManager.updateBackend(updatedConfig)
        // Builds a new source for the id-corrected config, because the tested source carries the
        // incoming id.
        return Result.success(backendFactory.create(updatedConfig))
    }

    /** Replace an existing backend config after testing the new values. */
    suspend fun reconnect(existingId: String, config: BackendConfig): Result<BackendSource> =
        connectMutex.withLock {
            reconnectLocked(existingId, config)
        }

    /** Unsynchronised reconnect — caller must already hold [connectMutex]. */
    private suspend fun reconnectLocked(existingId: String, config: BackendConfig): Result<BackendSource> {
        // The stored id is applied before the test, so the returned source matches the stored
        // entry.
        val updatedConfig = config.copyWithId(existingId)
        val source = backendFactory.create(updatedConfig)
        val connectionResult = source.testConnection()
        if (connectionResult.isFailure) return Result.failure(connectionResult.exceptionOrNull()!!)
        settingsManager.updateBackend(updatedConfig)
        return Result.success(source)
    }

    /** Remove a configured backend. */
    suspend fun disconnect(backendId: String) {
        connectMutex.withLock {
            // The source list changes only once the settings flow emits the removal.
            settingsManager.removeBackend(backendId)
        }
    }

    /**
     * Refreshes one backend at a time over a snapshot of the list; an exception from one is logged
     * and the loop moves on to the rest.
     */
    suspend fun refreshAll() {
        for (backend in _connectedBackends.value) {
            try {
                backend.refreshConnectionState()
            } catch (e: Exception) {
                Napier.e("refreshConnectionState failed for ${backend.displayName}", e, tag = TAG)
            }
        }
    }

    private companion object {
        const val TAG = "BackendManager"
    }
}
