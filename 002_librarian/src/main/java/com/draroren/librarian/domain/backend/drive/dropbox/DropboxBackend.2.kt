package com.draroren.librarian.domain.backend.drive.dropbox

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

/**
 * Adds the Dropbox bearer token to the request.
 */
private fun HttpRequestBuilder.dropboxAuth(accessToken: String) {
    header(HttpHeaders.Authorization, "Bearer $accessToken")
}

/**
 * Blank input or "/" becomes "", and any other path gains a leading slash, e.g. " Books " gives
 * "/Books".
 */
private fun normalizePath(path: String): String {
    val trimmed = path.trim()
    if (trimmed.isEmpty() || trimmed == "/") return ""
    return if (trimmed.startsWith("/")) trimmed else "/$trimmed"
}

private val AUDIO_EXTENSIONS = setOf(
    ".aac", ".aiff", ".flac", ".m4a", ".m4b", ".mp3", ".ogg", ".opus",
    ".wav", ".wma",
)

/**
 * Matching ignores case and checks only the suffix, so "Track.MP3" qualifies.
 */
private fun isSupportedAudioFile(name: String): Boolean {
    val lower = name.lowercase()
    return AUDIO_EXTENSIONS.any { lower.endsWith(it) }
}
