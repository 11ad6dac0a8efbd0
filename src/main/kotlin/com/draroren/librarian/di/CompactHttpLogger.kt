package com.draroren.librarian.di

import io.github.aakira.napier.Napier
import io.ktor.client.plugins.logging.Logger

/**
 * Condenses Ktor's request/response log entries into a single
 * "METHOD URL → STATUS" line tagged "HttpClient". Any other entry is
 * passed through unchanged.
 */
internal object CompactHttpLogger : Logger {

    // Carries the URL and method from the REQUEST entry so they can be
    // combined with the matching RESPONSE entry.
    private var pendingMethod = ""
    private var pendingUrl = ""

    override fun log(message: String) {
        // lines() always returns at least one element, even for an empty message, so first()
        // cannot throw.
        val lines = message.lines()
        when {
            // logRequest: starts with "REQUEST: ..."
            lines.first().startsWith("REQUEST: ") -> {
                pendingUrl    = lines.first().removePrefix("REQUEST: ").trim()
                // Only one request is held; a second REQUEST entry before a RESPONSE overwrites
                // it.
                pendingMethod = lines.getOrNull(1)?.removePrefix("METHOD: ")?.trim() ?: ""
                // held – printed when we see the matching RESPONSE entry
            }
            // logResponse: starts with "RESPONSE: ..."
            lines.first().startsWith("RESPONSE: ") -> {
                val status = lines.first().removePrefix("RESPONSE: ").trim()
                // Blank or absent METHOD/FROM lines fall back to the values held from the REQUEST
                // entry.
                val method = lines.getOrNull(1)?.removePrefix("METHOD: ")?.trim()
                    ?.takeIf { it.isNotEmpty() } ?: pendingMethod
                val url    = lines.getOrNull(2)?.removePrefix("FROM: ")?.trim()
                    ?.takeIf { it.isNotEmpty() } ?: pendingUrl
                Napier.d("$method $url → $status", tag = "HttpClient")
                // Cleared so a later response lacking these lines doesn't reuse this request's
                // method and URL.
                pendingMethod = ""
                pendingUrl    = ""
            }
            // Everything else is passed through unchanged.
            else -> Napier.d(message, tag = "HttpClient")
        }
    }
}
