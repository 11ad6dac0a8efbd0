package com.draroren.librarian.domain.backend

import com.draroren.librarian.domain.auth.CachedUserProfile
import com.draroren.librarian.domain.settings.AppSettings

/**
 * Deduplicates connectedBackends using isSameBackend. A later match replaces the earlier entry in
 * place, so [A1, B, A2] becomes [A2, B].
 */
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

fun legacyAuthenticatedServerConfig(
    settings: AppSettings,
    token: String,
    cachedUserProfile: CachedUserProfile?,
    defaultApiUrl: String,
): DraroRenServerConfig? {
    if (token.isBlank()) return null

    val existing = settings.connectedBackends.filterIsInstance<DraroRenServerConfig>().firstOrNull()
    // A blank value falls through to the next source. If all three URLs are blank, no config is
    // built.
    val apiUrl = existing?.apiUrl?.takeIf { it.isNotBlank() }
        ?: settings.apiUrl.takeIf { it.isNotBlank() }
        ?: defaultApiUrl.takeIf { it.isNotBlank() }
        ?: return null
    val username = existing?.username?.takeIf { it.isNotBlank() }
        ?: cachedUserProfile?.name?.takeIf { it.isNotBlank() }
        ?: cachedUserProfile?.email?.takeIf { it.isNotBlank() }
        ?: ""
    val desired = (existing ?: DraroRenServerConfig(apiUrl = apiUrl)).copy(
        enabled = true,
        apiUrl = apiUrl,
        username = username,
        token = token,
    )
    // Only report a config when it differs from the stored one
    return desired.takeIf { it != existing }
}
