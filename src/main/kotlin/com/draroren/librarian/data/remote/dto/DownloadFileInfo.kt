package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Download file info.
 */
@Serializable
data class DownloadFileInfo(
    val filename: String,
    val path: String? = null,
    val size: Long,
    val type: String,
    @SerialName("download_url") val downloadUrl: String,
    @SerialName("cdn_url") val cdnUrl: String? = null,
    val checksum: String? = null,
    @SerialName("chunk_size") val chunkSize: Long? = null,
    val chunks: List<DownloadFileChunk> = emptyList(),
    @SerialName("chapter_number") val chapterNumber: Int? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
    // Fast-start metadata: whether the container is fast-start friendly and where its moov atom lies.
    @SerialName("is_fast_start_friendly") val isFastStartFriendly: Boolean = true,
    @SerialName("moov_offset") val moovOffset: Long? = null,
    @SerialName("moov_size") val moovSize: Long? = null,
    // Extra headers supplied with the file info
    val extraHeaders: Map<String, String> = emptyMap(),
    // true when the download URL uses app authentication
    val usesAppAuth: Boolean = true,
    // Server-side filename, decoupled from the on-disk `filename`; null falls back to `filename`.
    val serverFilename: String? = null,
) {
    /** Server-side filename, falling back to the local filename. */
    val remoteFilename: String get() = serverFilename ?: filename

    /** Effective download URL (prefers CDN if available) */
    val effectiveUrl: String
        get() = cdnUrl?.takeIf { it.isNotEmpty() } ?: downloadUrl

    /** Whether this download requires app authentication headers. */
    val requiresAuth: Boolean get() = usesAppAuth && cdnUrl.isNullOrEmpty()
}
