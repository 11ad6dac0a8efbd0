/*
 * Derives web addresses a browser can open from backend configs or raw API URLs. A trailing
 * /api/vN segment is dropped, and any result that is not http or https is rejected.
 */
package com.draroren.librarian.domain.backend

/**
 * Matches a final /api/v plus digits, with an optional slash, such as /api/v2/.
 */
private val apiVersionSuffixRegex = Regex("/api/v\\d+/?$")

fun backendWebUrl(config: BackendConfig): String? {
    val url = when (config) {
        is DraroRenServerConfig -> stripApiVersionSuffix(config.apiUrl)
        is DraroRenLiteConfig -> stripApiVersionSuffix(config.serverUrl)
        is AudiobookshelfConfig -> config.serverUrl.trim().trimEnd('/')
        is PlexConfig -> config.serverUrl.trim().trimEnd('/').takeIf { it.isNotEmpty() }?.let { "$it/web/index.html" }
        is JellyfinConfig -> config.serverUrl.trim().trimEnd('/').takeIf { it.isNotEmpty() }?.let { "$it/web/" }
        is GoogleDriveConfig, is DropboxConfig -> null
    }
    // A result without a scheme, such as "host.example", becomes null.
    return url?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
}

fun serverSiteUrl(url: String): String? {
    val cleaned = stripApiVersionSuffix(url) ?: return null
    return cleaned.takeIf { it.startsWith("http://") || it.startsWith("https://") }
}

private fun stripApiVersionSuffix(url: String): String? {
    val trimmed = url.trim().trimEnd('/')
    if (trimmed.isEmpty()) return null
    val cleaned = trimmed.replace(apiVersionSuffixRegex, "").trimEnd('/')
    return cleaned.takeIf { it.isNotEmpty() }
}
