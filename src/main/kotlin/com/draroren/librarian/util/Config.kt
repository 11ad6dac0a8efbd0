package com.draroren.librarian.util

/**
 * Fallback server host when no build-time server URL is set.
 */
const val DEFAULT_AB_LIBRARIAN_SERVER_HOST = "https://demo.server.example"

interface Config {
    val googleClientId: String
    val discordAppId: String
    /** Dropbox OAuth2 App Key (Client ID). Empty by default. */
    val dropboxClientId: String get() = ""
    /** API base URL. */
    val apiBaseUrl: String
    /** Google Books API key. Empty by default. */
    val googleBooksApiKey: String get() = ""
    /** Remote skins catalog API. Separate from [apiBaseUrl]; do not normalize. */
    val skinsBaseUrl: String get() = "https://www.server.example/api/v1/"
}

/**
 * Ensures the base URL ends with the API version path segment (e.g. `/api/v1`).
 * Only appends the suffix when the URL does not already contain an API version path.
 * Idempotent: normalizing an already-normalized URL returns it unchanged.
 */
private val apiVersionSuffixRegex = "/api/v\\d+/?$".toRegex()

fun normalizeApiBaseUrl(url: String): String {
    val trimmed = url.trim().trimEnd('/')
    // Blank input stays empty rather than becoming "/api/v1".
    if (trimmed.isEmpty()) return trimmed
    return if (apiVersionSuffixRegex.containsMatchIn(trimmed)) trimmed else "$trimmed/api/v1"
}
