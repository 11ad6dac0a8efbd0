package com.draroren.librarian.util

class DesktopConfig : Config {
    override val googleClientId: String = "YOUR_GOOGLE_CLIENT_ID"
    override val discordAppId: String = "YOUR_DISCORD_APP_ID"
    override val dropboxClientId: String = ""
    /**
     * Computed on each read. With no build-time URL, the demo host gets "/api/v1" appended.
     */
    override val apiBaseUrl: String get() {
        val url = BUILD_TIME_API_BASE_URL ?: DEFAULT_AB_LIBRARIAN_SERVER_HOST
        return normalizeApiBaseUrl(url)
    }
    override val skinsBaseUrl: String get() = "https://skins.server.example/api/v1/"
}
