package com.draroren.librarian.domain.backend

/**
 * Resolves which AB Librarian V1 sync endpoint to use from the user's configured
 * backends.
 *
 * **A full `abl-server` wins.** When an `DraroRenServerConfig` with a non-blank
 * [DraroRenServerConfig.apiUrl] is present, this returns `null`, so no separate
 * sync target is used.
 *
 * Otherwise the first `DraroRenLiteConfig` with both a non-blank `serverUrl`
 * and `authToken` wins, resolving to `<trimmed serverUrl>/api/v1`. Returns `null`
 * if there is no full server and no usable lite config.
 */
fun resolveSyncApiTarget(configs: List<BackendConfig>): ResolvedSyncApiTarget? {
    val hasFullServer = configs
        .filterIsInstance<DraroRenServerConfig>()
        .any { it.apiUrl.isNotBlank() }
    // A usable full server suppresses the lite target even when a complete lite config exists.
    if (hasFullServer) return null

    val lite = configs
        .filterIsInstance<DraroRenLiteConfig>()
        .firstOrNull { it.serverUrl.isNotBlank() && it.authToken.isNotBlank() }
        ?: return null
    return ResolvedSyncApiTarget(
        baseUrl = lite.serverUrl.trimEnd('/') + "/api/v1",
        authToken = lite.authToken,
    )
}
