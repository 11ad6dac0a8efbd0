package com.draroren.librarian.util

/**
 * Runtime base URL for the shared skins catalog/asset endpoints.
 *
 * A blank value falls back to the default API; otherwise the value is made
 * absolute and normalized to end with the `/api/v1` route.
 */
object SkinsBaseUrl {
    private const val FALLBACK = "https://www.app-host.example/api/v1"

    var value: String = ""

    fun get(): String =
        value.trim().ifBlank { FALLBACK }
            .let { raw ->
                val absolute = if (raw.startsWith("http://") || raw.startsWith("https://")) {
                    raw
                } else {
                    "https://$raw"
                }
                val withVersion = if (absolute.contains("/api/v1")) absolute else "${absolute.trimEnd('/')}/api/v1"
                // The result never ends with '/'.
                withVersion.trimEnd('/')
            }
}
