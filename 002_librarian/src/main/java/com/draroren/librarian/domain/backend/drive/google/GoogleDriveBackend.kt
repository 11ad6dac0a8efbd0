package com.draroren.librarian.domain.backend.drive.google

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header

// File name extensions recognized as audio files.
private val AUDIO_EXTENSIONS = setOf(
    ".aac", ".aiff", ".flac", ".m4a", ".m4b", ".mp3", ".ogg", ".opus", ".wav", ".wma",
)

private fun HttpRequestBuilder.driveAuth(accessToken: String) {
    header("Authorization", "Bearer $accessToken")
}

private fun isSupportedAudioFile(name: String): Boolean {
    // Lowercasing makes the check case-insensitive: "Track.MP3" matches, while "a.mp3.txt" fails
    // because only the final suffix counts.
    val lower = name.lowercase()
    return AUDIO_EXTENSIONS.any { lower.endsWith(it) }
}
