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
    /** The skins gallery, or the one set by the `librarian.skinsBaseUrl` system property (e.g. a local stand-in). */
    override val skinsBaseUrl: String get() = System.getProperty("librarian.skinsBaseUrl") ?: "https://skins.server.example/api/v1/"
}

/** [url] on Google's hosts, or on the host set by the `librarian.googleBaseUrl` system property (e.g. a local stand-in). */
fun googleUrl(url: String): String = onBaseUrl("librarian.googleBaseUrl", url)

/** [url] on Dropbox's hosts, or on the host set by the `librarian.dropboxBaseUrl` system property. */
fun dropboxUrl(url: String): String = onBaseUrl("librarian.dropboxBaseUrl", url)

/** [url] with its scheme and host swapped for the base URL in the system [property], when that is set. */
private fun onBaseUrl(property: String, url: String): String =
    System.getProperty(property)?.trimEnd('/')?.plus("/" + url.substringAfter("://").substringAfter('/', "")) ?: url
