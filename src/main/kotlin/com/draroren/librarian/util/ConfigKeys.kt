package com.draroren.librarian.util

object ConfigKeys {
    /**
     * Returned by googleClientIdKeyForPackage for null or unlisted package names.
     */
    const val GOOGLE_CLIENT_ID = "google.client.id" // Fallback key

    // Build-type-specific keys
    const val GOOGLE_CLIENT_ID_LIBRARY = "google.client.id.library" // For com.draroren.library releases
    const val GOOGLE_CLIENT_ID_PLAYER = "google.client.id.player" // For com.draroren.player releases
    const val GOOGLE_CLIENT_ID_LIBRARY_DEVEL = "google.client.id.library.devel" // For com.draroren.library.devel builds
    const val GOOGLE_CLIENT_ID_PLAYER_DEVEL = "google.client.id.player.devel" // For com.draroren.player.devel builds

    const val DISCORD_APP_ID = "discord.app.id"
    const val DROPBOX_CLIENT_ID = "dropbox.client.id"
    const val API_BASE_URL = "api.base.url"
    const val SKINS_BASE_URL = "skins.base.url"
    const val GOOGLE_BOOKS_API_KEY = "google.books.api.key"

    /**
     * Returns the appropriate Google client ID key based on package name
     */
    fun googleClientIdKeyForPackage(packageName: String?): String {
        // Matching is exact and case-sensitive. Any other name, including other suffixes of these
        // packages, falls back to GOOGLE_CLIENT_ID.
        return when (packageName) {
            "com.draroren.library" -> GOOGLE_CLIENT_ID_LIBRARY
            "com.draroren.player" -> GOOGLE_CLIENT_ID_PLAYER
            "com.draroren.library.devel" -> GOOGLE_CLIENT_ID_LIBRARY_DEVEL
            "com.draroren.player.devel" -> GOOGLE_CLIENT_ID_PLAYER_DEVEL
            else -> GOOGLE_CLIENT_ID // Fallback for unknown packages
        }
    }
}
